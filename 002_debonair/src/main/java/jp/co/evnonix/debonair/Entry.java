package jp.co.evnonix.debonair;

import java.util.Date;

import jp.co.evnonix.leaf.HashLeaf;
import jp.co.evnonix.leaf.Leaf;

import org.bson.types.ObjectId;

/**
 * Metadata and properties are stored inside data under "metadata" and "property", so saving data
 * saves both.
 */
public class Entry {

	// エントリのid
	public String id = "";
	// store内のみで使用されるMongoDBのカラム
	private ObjectId objectId = null;

	/**
	 * 基本情報が入る。永続化の対象。
	 */
	public Leaf data;
	public Leaf metadata;
	public Leaf properties;

	public Entry() {
		initialize(null);
	}

	/**
	 * Copies id and objectId; data is cloned so the two entries do not share it.
	 */
	public Entry(Entry anotherEntry) {
		this.id = anotherEntry.id;
		this.objectId = anotherEntry.objectId;

		initialize(anotherEntry.data);
	}

	public Entry(String anId) {
		this.id = anId;

		initialize(null);
	}

	public Entry(Leaf aData) {
		initialize(aData);
	}

	public Entry(String anId, Leaf aData) {
		this.id = anId;

		initialize(aData);
	}

	/**
	 * @param aData Leaf
	 */
	private void initialize(Leaf aData) {
		// copy so the given data is not shared.
		data = aData != null ? (Leaf) aData.clone() : new HashLeaf();

		// These fields refer to leaves inside data. Replacing data without running this again
		// breaks that link.
		metadata = initialize(data, "metadata");
		properties = initialize(data, "property");
	}

	/**
	 * @param aData Leaf
	 * @param aName String
	 */
	private Leaf initialize(Leaf aData, String aName) {
		// Keeps an existing sub-leaf; otherwise inserts an empty one and returns it.
		if (aData.containsKey(aName)) {
			return aData.get(aName);
		}

		return aData.put(aName, new HashLeaf());
	}

	public Date getPublished() {
		// The stored value is read as milliseconds since the epoch.
		return new Date(metadata.getAsLong("published"));
	}

	public Date getUpdated() {
		return new Date(metadata.getAsLong("updated"));
	}

	public long getContentLength() {
		return metadata.getAsLong("content.length");
	}

	public long getContentGzipLength() {
		return metadata.getAsLong("content.gzip.length");
	}

	public String getContentType() {
		return metadata.getAsString("content.type");
	}

	/**
	 * @param aContentType
	 */
	public void setContentType(String aContentType) {
		metadata.put("content.type", aContentType);
	}

	/**
	 * @param aName
	 * @return String
	 */
	public String getMetadata(String aName) {
		return metadata.getAsString(aName);
	}

	/**
	 * @param aName
	 * @param aValue
	 */
	public void setMetadata(String aName, String aValue) {
		metadata.put(aName, aValue);
	}

	/**
	 * @param aName
	 * @return String
	 */
	public String getProperty(String aName) {
		return properties.getAsString(aName);
	}

	/**
	 * @param aName
	 * @param anDefault
	 * @return String
	 */
	public String getProperty(String aName, String anDefault) {
		return properties.getAsString(aName, anDefault);
	}

	/**
	 * 指定属性の値がtrueかどうかを返す
	 * @param aProperty 属性名
	 * @return 値がtrueの場合true
	 */
	public boolean is(String aProperty) {
		return properties.getAsBool(aProperty);
	}

	public void setProperty(String aName, String aValue) {
		properties.put(aName, aValue);
	}

	/**
	 * The same leaves are cleared rather than replaced, so they stay linked to data. Other keys in
	 * data are left as they are.
	 */
	public void clear() {
		id = "";
		metadata.clear();
		properties.clear();
		objectId = null;
	}

	/**
	 * Avoid using this method. store use only.
	 * @return ObjectId
	 */
	public ObjectId getObjectId() {
		return objectId;
	}

	/**
	 * Avoid using this method. store use only.
	 * @param anId ObjectId
	 */
	public void setObjectId(ObjectId anId) {
		objectId = anId;
	}
}
