/*
 * Copies job entries, and the transaction, data and document entries they link to, from an older
 * storage into the Store on its default connection, then reads each one back to check it. The
 * older storage is one of three kinds: a file-based LegacyStore, a MongoDB-backed SimpleStore, or
 * the Store itself through a second connection. main checks the arguments, sets up Store and picks
 * a constructor, then calls convert. For each entry, convert reads the content bytes, post
 * rewrites and writes the entry, check compares it with the source, and convert then recurses into
 * the entry's compositions. Static counters, which only job entries update, feed the progress
 * lines and the final summary.
 */
package net.belvilia.migration;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

import jp.co.evnonix.debonair.Entry;
import jp.co.evnonix.debonair.Feed;
import jp.co.evnonix.debonair.LegacyEntry;
import jp.co.evnonix.debonair.LegacyFeed;
import jp.co.evnonix.debonair.LegacyStore;
import jp.co.evnonix.debonair.SimpleEntry;
import jp.co.evnonix.debonair.SimpleFeed;
import jp.co.evnonix.debonair.SimpleStore;
import jp.co.evnonix.debonair.SimpleStoreException;
import jp.co.evnonix.debonair.Store;
import jp.co.evnonix.debonair.StoreException;
import jp.co.evnonix.io.Files;
import jp.co.evnonix.json.Json;
import jp.co.evnonix.json.JsonParseException;
import jp.co.evnonix.leaf.HashLeaf;
import jp.co.evnonix.leaf.Leaf;
import jp.co.evnonix.leaf.StringLeaf;
import jp.co.evnonix.util.Environment;
import jp.co.evnonix.util.EnvironmentMF;

import net.belvilia.montblanc.CreateFormMode;
import net.belvilia.montblanc.Transaction;

public class JobMigration {
  /**
   * Holds exactly one of LegacyStore, SimpleStore or Store; convert() picks its migration path
   * from the runtime type, so each constructor must store a real store of its own kind.
   */
  private static Object jobStore_;

  /**
   * Set once in main from the first argument; convertJob applies the site, archive and property
   * rewrites only when this is PJS.
   */
  private static ProductName productName;
  private static String productVersion;

  /**
   * Number of jobs in the main area plus every archive, computed in convert() before any job is
   * migrated, so the progress lines can show "[n/total]".
   */
  private static long totalJobCount;
  /**
   * Incremented by both done and fail, so it counts every job processed whether it succeeded or
   * not.
   */
  private static long currentJobCount;
  private static long doneJobCount;
  private static long failJobCount;
  /**
   * Width used to zero-pad currentJobCount, taken from the digit count of totalJobCount; a total
   * of 1500 gives 4, so job 7 prints as "[0007/1500]".
   */
  private static int jobCountDigits;

  /**
   * Stays null when the source is a Store; for PJS jobs convertJob then treats every job as
   * unscheduled and clears job.times.
   */
  private ArchiveDeleteSchedule archiveDeleteSchedule_;

  private static class Throwables {
    static void printStackTrace(Throwable e) {
      e.printStackTrace(System.err);
    }
  }

  /**
   * Reads the archive auto-delete settings once and turns them into an absolute expiration time
   * plus a set of archive ids to keep; -1 means no schedule applies.
   */
  private static class ArchiveDeleteSchedule {
    private long expirationTime_ = -1;
    private long currentTimeMillis_ = -1;
    private Set<String> notDeleteArchives_ = new TreeSet<>();

    /**
     * Only LegacyStore and SimpleStore sources are handled; any other class leaves properties
     * null, so the object keeps its defaults of no expiration and no kept archives.
     */
    ArchiveDeleteSchedule(Class<?> c) {
      Leaf properties = null;
      if (c == LegacyStore.class) {
        LegacyStore store = LegacyStore.open("setting");
        LegacyEntry entry = store.get("archives");
        if (entry == null) {
          return;
        }
        properties = entry.properties;
      } else if (c == SimpleStore.class) {
        SimpleStore store = SimpleStore.open("setting");
        SimpleEntry entry = null;
        try {
          entry = store.get("archives");
        } catch (SimpleStoreException e) {
          // A read error is only printed; entry stays null and the constructor returns with no
          // schedule.
          Throwables.printStackTrace(e);
        }
        if (entry == null) {
          return;
        }
        properties = entry.properties;
      }
      // An incomplete or disabled setting leaves expirationTime_ at -1, which convertJob reads as
      // "do not set an expiration".
      if (properties == null || !check(properties)) {
        return;
      }
      // check has already confirmed that all six keys exist, so only their values can still be
      // malformed here.
      int exclude = properties.getAsInt("delete.exclude");
      String target = properties.getAsString("delete.target");
      String targetMonth = properties.getAsString("delete.target.month");
      int targetDate = properties.getAsInt("delete.target.date");
      int targetTimeHour = properties.getAsInt("delete.target.time.hour");
      int targetTimeMin = properties.getAsInt("delete.target.time.min");

      notDeleteArchives_ = getNotDeleteArchives(exclude);

      // Builds the set of months in which deletion runs. With "month", a value such as "1,4,7"
      // gives {1,4,7}, and a non-numeric item makes Integer.valueOf throw out of the constructor.
      // Any other target value leaves the set empty, and getExpirationTime then returns -1.
      Set<Integer> months = new TreeSet<>();
      if (target.equals("all")) {
        for (int i = 1; i <= 12; i++) {
          months.add(i);
        }
      } else if (target.equals("month")) {
        String[] values = targetMonth.split(",");
        if (values != null) {
          for (String value : values) {
            months.add(Integer.valueOf(value));
          }
        }
      }

      // Taken before the offset is computed so that getExpirationTime() can add the offset back
      // onto this same base and give absolute epoch milliseconds.
      currentTimeMillis_ = System.currentTimeMillis();

      expirationTime_ = getExpirationTime(months, targetDate, targetTimeHour, targetTimeMin);
    }

    /**
     * Turns the stored offset into an absolute time, keeping -1 unchanged as the "no schedule"
     * marker.
     */
    public long getExpirationTime() {
      if (expirationTime_ == -1) {
        return expirationTime_;
      }
      return currentTimeMillis_ + expirationTime_;
    }

    public Set<String> getNotDeleteArchives() {
      return notDeleteArchives_;
    }

    /**
     * Builds the six-digit year-plus-month archive id; Calendar months are zero-based, hence the
     * +1, so month index 0 gives the suffix "01".
     */
    private String getArchiveId(Calendar now) {
      return String.format("%1$04d", now.get(Calendar.YEAR)) +
          String.format("%1$02d", now.get(Calendar.MONTH) + 1);
    }

    /**
     * Returns the ids of the current month and the months before it, exclude ids in all. With
     * exclude 3 the first pass uses the current month unchanged and each later pass steps back one
     * month. Zero or a negative value gives an empty set.
     */
    private Set<String> getNotDeleteArchives(int exclude) {
      Set<String> notDeleteArchives = new TreeSet<>();
      if (exclude <= 0) {
        return notDeleteArchives;
      }
      Calendar now = Calendar.getInstance();
      for (int i = 0; i < exclude; i++) {
        if (i > 0) {
          now.add(Calendar.MONTH, -1);
        }
        notDeleteArchives.add(getArchiveId(now));
      }
      return notDeleteArchives;
    }

    /**
     * Truncates the current time to the minute so that a schedule set to the same hour and minute
     * compares as exactly equal.
     */
    private Calendar getCalendar() {
      Calendar now = Calendar.getInstance();
      now.set(Calendar.SECOND, 0);
      now.set(Calendar.MILLISECOND, 0);
      return now;
    }

    /**
     * Returns the offset in milliseconds from now to the nearest scheduled run in the given
     * months, or -1 if the set is empty. Each candidate is placed in the current year; for
     * example, with now in June and months {3,9}, March has already passed and is moved to next
     * year, so September's offset is smaller and wins.
     */
    private long getExpirationTime(Set<Integer> months, int date, int hour, int min) {
      Calendar now = getCalendar();
      long expirationTime = -1;
      for (Integer month : months) {
        Calendar schedule = getCalendar();
        schedule.set(Calendar.MONTH, (month - 1));
        schedule.set(Calendar.DATE, date);
        schedule.set(Calendar.HOUR_OF_DAY, hour);
        schedule.set(Calendar.MINUTE, min);
        // compareTo only gives the sign; a non-zero result is replaced by the real millisecond
        // difference so that candidates can be compared by distance.
        long time = now.compareTo(schedule);
        if (time != 0) {
          time = schedule.getTime().getTime() - now.getTime().getTime();
        }
        expirationTime = getExpirationTime(expirationTime, time, now, schedule);
        // A schedule that falls on the current minute ends the search at once with a zero offset,
        // since no later candidate can be nearer.
        if (time == 0) {
          return 0;
        }
      }
      return expirationTime;
    }

    /**
     * Keeps the smaller of the best offset so far and this candidate. A negative candidate
     * (already passed this year) is first pushed one year ahead, and a best value of -1 means no
     * candidate has been seen yet.
     */
    private long getExpirationTime(long expirationTime, long time, Calendar now, Calendar schedule) {
      if (time < 0) {
        schedule.add(Calendar.YEAR, 1);
        time = schedule.getTime().getTime() - now.getTime().getTime();
      }
      if (expirationTime == -1) {
        return time;
      }
      if (expirationTime > time) {
        return time;
      }
      return expirationTime;
    }

    /**
     * Requires delete.schedule to be true (false when absent) and all six delete.* keys to exist;
     * values are not checked here.
     */
    private boolean check(Leaf properties) {
      if (!properties.getAsBool("delete.schedule", false)) {
        return false;
      }
      if (!properties.containsKey("delete.exclude")) {
        return false;
      }
      if (!properties.containsKey("delete.target")) {
        return false;
      }
      if (!properties.containsKey("delete.target.month")) {
        return false;
      }
      if (!properties.containsKey("delete.target.date")) {
        return false;
      }
      if (!properties.containsKey("delete.target.time.hour")) {
        return false;
      }
      if (!properties.containsKey("delete.target.time.min")) {
        return false;
      }
      return true;
    }
  }

  /**
   * Chosen in main from the argument count alone: 3 arguments give DEFAULT, 5 give MONGODB, and
   * any other count gives NOT_SPECIFIED, which main rejects.
   */
  private enum StorageType {
    NOT_SPECIFIED,
    DEFAULT,
    MONGODB
  }

  /**
   * Parsed from the first argument after upper-casing, so "pjs" and "PJS" are both accepted.
   */
  private enum ProductName {
    MF,
    RO,
    MFP,
    PJS
  }

  /**
   * Maps a product name and an exact version string to the text shown in the results summary; the
   * version must match the argument character for character.
   */
  private enum MigrationProduct {
    A(ProductName.RO, "9.0.0", "Create!Form RemoteObject V9.0.0 - V10.08.0", "Default Store"),
    B(ProductName.RO, "11.0.0", "Create!Form RemoteObject V11.0.0 - V11.2.0", "MongoDB Store 3.2.6"),
    C(ProductName.MFP, "11.0.0", "Create!Form Magicfolder Plus V11.0.0 - V11.2.0", "MongoDB Store 3.2.6"),
    D(ProductName.RO, "11.2.1", "Create!Form RemoteObject V11.2.1", "MongoDB Store 4.2.6"),
    E(ProductName.MFP, "11.2.1", "Create!Form Magicfolder Plus V11.2.1", "MongoDB Store 4.2.6"),
    F(ProductName.PJS, "1.0.0", "Create!Form PrintJobServer V1.0.0 - V1.2.9", "Default Store"),
    G(ProductName.PJS, "1.2.0", "Create!Form PrintJobServer V1.2.0 - V1.2.9", "MongoDB Store 2.0.3"),
    H(ProductName.PJS, "10.00.0", "Create!Form PrintJobServer V10.00.0 - V10.02.1", "MongoDB Store 2.0.3"),
    I(ProductName.PJS, "10.03.0", "Create!Form PrintJobServer V10.03.0 - V10.03.1", "MongoDB Store 2.6.1"),
    J(ProductName.PJS, "10.04.0", "Create!Form PrintJobServer V10.04.0 - V10.05.0", "MongoDB Store 2.6.4"),
    K(ProductName.PJS, "10.08.0", "Create!Form PrintJobServer V10.08.0 - V10.08.2", "MongoDB Store 2.6.4"),
    L(ProductName.PJS, "10.06.0", "Create!Form PrintJobServer V10.06.0 - V10.08.2", "MongoDB Store 3.0.6");

    private ProductName productName;
    private String productVersion;
    private String product;
    private String storage;

    MigrationProduct(ProductName productName, String productVersion, String product, String storage) {
      this.productName = productName;
      this.productVersion = productVersion;
      this.product = product;
      this.storage = storage;
    }

    /**
     * Linear search over the constants; the first match by name and version wins, and no match
     * throws NoSuchElementException, which main turns into an "invalid" error.
     */
    static MigrationProduct from(ProductName productName, String productVersion) {
      for (MigrationProduct migrationProduct : values()) {
        if (migrationProduct.productName == productName &&
        	  migrationProduct.productVersion.equals(productVersion)) {
          return migrationProduct;
        }
      }
      throw new NoSuchElementException();
    }

    String getProduct() {
      return product;
    }

    String getStorage() {
      return storage;
    }

    /**
     * True for versions starting with "11". main then reads the source through a second Store
     * connection instead of through SimpleStore, and shuts that server down through an admin
     * command.
     */
    boolean isCurrentProduct() {
      return productVersion.startsWith("11");
    }
  }

  /**
   * Name of the extra Store connection that points at the source MongoDB when the source is a
   * current product; the default connection always points at the target.
   */
  private static final String CURRENT_PRODUCT_CONNECTION = "job-store";

  /**
   * Arguments are product name, product version, storage path, and optionally MongoDB host and
   * port. Each check throws before any store is touched. Once convert starts, errors are printed
   * instead, and the summary is always written.
   */
  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      throw new Exception("Error: Arguments is required.");
    }

    String productName = args[0];
    if (productName == null || productName.equals("")) {
      throw new Exception("Error: Product name is required.");
    }
    try {
      JobMigration.productName = ProductName.valueOf(productName.toUpperCase());
    } catch (Exception e) {
      throw new Exception("Error: Product name is invalid. [" + productName + "]", e);
    }

    // The version is looked up against MigrationProduct right away, so an unknown pair fails
    // before the storage path is even checked.
    String productVersion = (args.length > 1) ? args[1] : null;
    if (productVersion == null || productVersion.equals("")) {
      throw new Exception("Error: Product version is required.");
    }
    JobMigration.productVersion = productVersion;
    MigrationProduct migrationProduct = null;
    try {
      migrationProduct = MigrationProduct.from(JobMigration.productName, JobMigration.productVersion);
    } catch (Exception e) {
      throw new Exception("Error: Migration product is invalid. [" +
          JobMigration.productName +
          "][" +
          JobMigration.productVersion +
          "]");
    }

    if (args.length < 3 || args[2] == null || args[2].equals("")) {
      throw new Exception("Error: Storage path is required.");
    }
    File storagePath = new File(args[2]);
    if (!storagePath.exists()) {
      throw new Exception("Error: Storage path is not found. [" + storagePath.getPath() + "]");
    }
    if (!storagePath.isDirectory()) {
      throw new Exception("Error: Storage path is not directory. [" + storagePath.getPath() + "]");
    }

    // The storage kind is taken from the argument count, not from the path contents; the directory
    // checks below only confirm that the path fits the chosen kind.
    StorageType storageType =
        (args.length == 3) ? StorageType.DEFAULT : ((args.length == 5) ? StorageType.MONGODB : StorageType.NOT_SPECIFIED);

    Environment env = new Environment();
    try {
      env.checkAndThrow();
    } catch (Exception e) {
      throw new Exception("Error: Environment variable is invalid.", e);
    }

    // Resource names must be registered before Store.init so that the job, data, document and
    // transaction stores are created with archive and contents support.
    Store.enableArchiveResourceName("job");
    Store.enableArchiveResourceName("data");
    Store.enableArchiveResourceName("document");
    Store.enableArchiveResourceName("transaction");
    Store.enableContentsResourceName("data");
    Store.enableContentsResourceName("document");
    Store.init("service", env);

    JobMigration migration = null;
    switch (storageType) {
      case DEFAULT:
        // The default storage must contain an "01" subdirectory, which becomes the LegacyStore
        // root.
        File defaultStoragePath = new File(storagePath, "01");
        if (!defaultStoragePath.exists()) {
          throw new Exception("Error: Storage path is not default storage. [" + defaultStoragePath.getPath() + "]");
        }
        LegacyStore.setStoragePath(defaultStoragePath);
        migration = new JobMigration(LegacyStore.open("job"));
        break;
      case MONGODB:
        File mongoStoragePath = new File(storagePath, "mongodb");
        if (!mongoStoragePath.exists()) {
          // The path is accepted either when it has a "mongodb" subdirectory or when it directly
          // contains a "diagnostic.data" entry.
          if (!new File(storagePath, "diagnostic.data").exists()) {
            throw new Exception("Error: Storage path is not mongodb storage. [" + mongoStoragePath.getPath() + "]");
          }
        }
        // Indexes 3 and 4 exist here because MONGODB is only chosen when there are exactly five
        // arguments.
        String host = args[3];
        if (host == null || host.equals("")) {
          throw new Exception("Error: MongoDB host is required.");
        }
        String port = args[4];
        if (port == null || port.equals("")) {
          throw new Exception("Error: MongoDB port is required.");
        }
        if (migrationProduct.isCurrentProduct()) {
          // A bad port makes Integer.parseInt throw; that, and any failure of addConnection, is
          // reported as an invalid port.
          try {
            Store.open("service").addConnection(CURRENT_PRODUCT_CONNECTION, host, Integer.parseInt(port));
          } catch (Exception e) {
            throw new Exception("Error: MongoDB port is invalid. [" + port + "]", e);
          }
          // Switches to the source connection only long enough to test that it is available, then
          // goes back to the default so that the "job" store opened next is bound to the target.
          Store.open("service").switchConnection(CURRENT_PRODUCT_CONNECTION);
          if (!Store.open("service").isAvailable()) {
            throw new Exception("Error: Current Product MongoDB is not available.");
          }
          Store.open("service").defaultConnection();
          migration = new JobMigration(Store.open("job"));
        } else {
          // SimpleStore is set up through static setters and must be fully set up, including its
          // resource names, before the first open call.
          File contentsPath = new File(storagePath, "mongodb-contents");
          SimpleStore.setContentsPath(contentsPath);
          SimpleStore.setMongoHost(host);
          try {
            SimpleStore.setMongoPort(Integer.parseInt(port));
          } catch (Exception e) {
            throw new Exception("Error: MongoDB port is invalid. [" + port + "]", e);
          }
          SimpleStore.enableArchiveResourceName("job");
          SimpleStore.enableArchiveResourceName("data");
          SimpleStore.enableArchiveResourceName("document");
          SimpleStore.enableArchiveResourceName("transaction");
          SimpleStore.enableContentsResourceName("data");
          SimpleStore.enableContentsResourceName("document");
          if (!SimpleStore.open("service").isAvailable()) {
            throw new Exception("Error: Legacy Product MongoDB is not available.");
          }
          migration = new JobMigration(SimpleStore.open("job"));
        }
        break;
      default:
        throw new Exception("Error: Storage type is not specified.");
    }

    // Checks the target Store on its default connection; the arguments are echoed only after this
    // succeeds.
    if (!Store.open("service").isAvailable()) {
      throw new Exception("Error: MongoDB is not available.");
    } else {
      for (int i = 0; i < args.length; i++) {
        migration.info(String.format("arg[%d]: [%s]", i, args[i]));
      }
    }

    long time = System.currentTimeMillis();

    try {
      migration.info("job migration start.");
      // Any exception from convert is printed, not rethrown, so the finally block still shuts down
      // the database and prints the summary.
      migration.convert();
    } catch (Exception e) {
      Throwables.printStackTrace(e);
    } finally {
      migration.info("job migration end.");

      long totalTime = System.currentTimeMillis() - time;

      boolean requiredShutdown = true;
      // For MongoDB sources the source server is shut down: through an admin command on the source
      // connection for current products, through SimpleStore otherwise. If any step throws,
      // requiredShutdown stays true and the process exits with status 1 after the summary. The
      // 10-second wait runs either way.
      if (storageType == StorageType.MONGODB) {
        try {
          if (migrationProduct.isCurrentProduct()) {
            Store.open("service").switchConnection(CURRENT_PRODUCT_CONNECTION);
            Store.open("service").runAdminCommand("shutdown");
          } else {
            SimpleStore.shutdownServer();
            SimpleStore.closeAll();
          }
          Store.closeAll();
          requiredShutdown = false;
        } catch (Exception e) {
          Throwables.printStackTrace(e);
        } finally {
          Thread.sleep(10 * 1000);
        }
      } else {
        requiredShutdown = false;
      }

      migration.info("");
      migration.info("******************* JOB MIGRATION RESULTS *******************");
      migration.info("");
      migration.info("     PRODUCT: " + migrationProduct.getProduct());
      migration.info("STORAGE TYPE: " + migrationProduct.getStorage());
      migration.info("STORAGE PATH: " + storagePath.getPath());
      migration.info("");
      migration.info("  TOTAL JOBS: " + totalJobCount);
      migration.info("SUCCESS JOBS: " + doneJobCount);
      migration.info("FAILURE JOBS: " + failJobCount);
      migration.info("");

      // Elapsed time is split into clock fields, with hours taken modulo 24; 3,725,000 ms prints
      // as 01:02:05.
      long hours = (totalTime / 1000 / 60 / 60) % 24;
      long minutes = (totalTime / 1000 / 60) % 60;
      long seconds = (totalTime / 1000) % 60;
      migration.info("        TIME: " + String.format("%02d:%02d:%02d", hours, minutes, seconds));
      migration.info("*************************************************************");

      Thread.sleep(1000);
      // System.exit is reached only when shutting down the MongoDB server failed; otherwise main
      // returns normally.
      if (requiredShutdown) {
        System.exit(1);
      }
    }
  }

  /**
   * Writes the static source store and loads the archive delete schedule from the LegacyStore
   * settings.
   */
  public JobMigration(LegacyStore jobStore) {
    JobMigration.jobStore_ = jobStore;
    archiveDeleteSchedule_ = new ArchiveDeleteSchedule(LegacyStore.class);
  }

  public JobMigration(SimpleStore jobStore) {
    JobMigration.jobStore_ = jobStore;
    archiveDeleteSchedule_ = new ArchiveDeleteSchedule(SimpleStore.class);
  }

  /**
   * No delete schedule is loaded for a Store source, so archiveDeleteSchedule_ stays null.
   */
  public JobMigration(Store jobStore) {
    JobMigration.jobStore_ = jobStore;
  }

  /**
   * Counts every job first, so the progress width is fixed. It then migrates the main area
   * (archive id null) before each archive. For a Store source it counts on the source connection,
   * goes back to the default one, and lists no archives.
   */
  public void convert() throws Exception {
    if (jobStore_ instanceof LegacyStore) {
      LegacyStore jobStore = (LegacyStore) jobStore_;
      totalJobCount = jobStore.count();
      info("migration job count: " + totalJobCount);
      for (String archiveId : jobStore.archives()) {
        long archiveJobCount = jobStore.count(archiveId);
        info("migration job count [" + archiveId + "]: " + archiveJobCount);
        totalJobCount += archiveJobCount;
      }
      info("migration total job count: " + totalJobCount);
      jobCountDigits = String.valueOf(totalJobCount).length();
      info("convert: LegacyStore");
      convert(jobStore, null);
      for (String archiveId : jobStore.archives()) {
        info("convert: LegacyStore [" + archiveId + "]");
        convert(jobStore, archiveId);
      }
    } else if (jobStore_ instanceof SimpleStore) {
      SimpleStore jobStore = (SimpleStore) jobStore_;
      totalJobCount = jobStore.count();
      info("migration job count: " + totalJobCount);
      for (String archiveId : jobStore.archives()) {
        long archiveJobCount = jobStore.count(archiveId);
        info("migration job count [" + archiveId + "]: " + archiveJobCount);
        totalJobCount += archiveJobCount;
      }
      info("migration total job count: " + totalJobCount);
      jobCountDigits = String.valueOf(totalJobCount).length();
      info("convert: SimpleStore");
      convert(jobStore, null);
      for (String archiveId : jobStore.archives()) {
        info("convert: SimpleStore [" + archiveId + "]");
        convert(jobStore, archiveId);
      }
    } else if (jobStore_ instanceof Store) {
      Store jobStore = (Store) jobStore_;
      // count() has to run against the source, so the connection is switched only for the count
      // and restored before any writes.
      jobStore.switchConnection(CURRENT_PRODUCT_CONNECTION);

      totalJobCount = jobStore.count();
      jobStore.defaultConnection();
      info("migration job count: " + totalJobCount);
      info("migration total job count: " + totalJobCount);
      jobCountDigits = String.valueOf(totalJobCount).length();
      info("convert: Store");
      convert(jobStore);
    }
  }

  /**
   * Migrates every entry listed in one area of the store; a null archiveId lists the main area. An
   * empty id is counted as a failure and skipped. When the per-entry conversion fails, the id is
   * deleted from the target "job" store so that a partly written job does not stay behind.
   */
  private void convert(LegacyStore jobStore, String archiveId) {
    String name = jobStore.getName();
    LegacyFeed feed = jobStore.list(archiveId);
    for (LegacyEntry entry : feed) {
      String id = entry.id;
      if (id == null || id.equals("")) {
        fail(name, id, "invalid job [" + id + "]");
        continue;
      }
      if (!convert(jobStore, name, id, entry)) {
        try {
          Store.open("job").delete(id);
        } catch (Exception e) {
          Throwables.printStackTrace(e);
        }
      }
    }
  }

  /**
   * Same flow as the LegacyStore version, but listing may throw, which stops this area after
   * printing the error. The feed is closed in every case.
   */
  private void convert(SimpleStore jobStore, String archiveId) {
    String name = jobStore.getName();
    SimpleFeed feed = null;
    try {
      feed = jobStore.list(archiveId);
      for (SimpleEntry entry : feed) {
        String id = entry.id;
        if (id == null || id.equals("")) {
          fail(name, id, "invalid job [" + id + "]");
          continue;
        }
        if (!convert(jobStore, name, id, entry)) {
          try {
            Store.open("job").delete(id);
          } catch (Exception e) {
            Throwables.printStackTrace(e);
          }
        }
      }
    } catch (Exception e) {
      Throwables.printStackTrace(e);
    } finally {
      if (feed != null) {
        feed.close();
      }
    }
  }

  /**
   * Lists the source on CURRENT_PRODUCT_CONNECTION. To delete a failed job from the target it
   * switches to the default connection and then back, so the listing can go on. The finally block
   * leaves the default connection selected for whatever runs next.
   */
  private void convert(Store jobStore) {
    jobStore.switchConnection(CURRENT_PRODUCT_CONNECTION);
    String name = jobStore.getName();
    Feed feed = null;
    try {
      feed = jobStore.list();
      for (Entry entry : feed) {
        String id = entry.id;
        if (id == null || id.equals("")) {
          fail(name, id, "invalid job [" + id + "]");
          continue;
        }
        if (!convert(jobStore, name, id, entry)) {
          try {
            jobStore.defaultConnection();
            Store.open("job").delete(id);
            jobStore.switchConnection(CURRENT_PRODUCT_CONNECTION);
          } catch (Exception e) {
            Throwables.printStackTrace(e);
          }
        }
      }
    } catch (Exception e) {
      Throwables.printStackTrace(e);
    } finally {
      if (feed != null) {
        feed.close();
      }
      jobStore.defaultConnection();
    }
  }

  /**
   * Migrates one entry and, for job and transaction entries, everything in its composition: jobs
   * pull in transactions, and transactions pull in data and documents. A null entry, such as a
   * composition id missing from its store, returns false without logging. Only job-level failures
   * are logged, because fail and done ignore other names.
   */
  private boolean convert(LegacyStore store, String name, String id, LegacyEntry entry) {
    if (entry == null) {
      return false;
    }

    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The source content is buffered in full, because the same bytes are written by post and
      // then compared by check.
      store.get(id, out);
      byte[] bytes = out.toByteArray();

      if (!post(name, id, entry.data, bytes)) {
        return false;
      }

      if (!check(name, id, entry.metadata, entry.properties, bytes)) {
        return false;
      }

      // Recursion follows a fixed shape: a job's transaction compositions, then each transaction's
      // data and document compositions. Other pairs, such as a job listing data directly, are
      // skipped.
      if (name.equals("job") || name.equals("transaction")) {
        List<AbstractMap.SimpleEntry<String, String>> compositions =
            getCompositions(entry.metadata.getAsString("composition"));
        for (AbstractMap.SimpleEntry<String, String> composition : compositions) {
          String compositionName = composition.getKey();
          String compositionId = composition.getValue();
          if (name.equals("job") && compositionName.equals("transaction")) {
            LegacyStore transactionStore = LegacyStore.open(compositionName);
            if (!convert(transactionStore, transactionStore.getName(), compositionId, transactionStore.get(compositionId))) {
              // A failure deeper in the tree only surfaces here, so the job is marked failed with
              // its whole composition string and its own conversion stops.
              fail(name, id, "composition is invalid [" + entry.metadata.getAsString("composition") + "]");
              return false;
            }
          } else if (name.equals("transaction") && compositionName.equals("data")) {
            LegacyStore dataStore = LegacyStore.open(compositionName);
            if (!convert(dataStore, dataStore.getName(), compositionId, dataStore.get(compositionId))) {
              return false;
            }
          } else if (name.equals("transaction") && compositionName.equals("document")) {
            LegacyStore documentStore = LegacyStore.open(compositionName);
            if (!convert(documentStore, documentStore.getName(), compositionId, documentStore.get(compositionId))) {
              return false;
            }
          }
        }
      }

      if (name.equals("job")) {
        done(name, id);
      }

      return true;
    } catch (StoreException e) {
      fail(name, id, "StoreException occured");
      return false;
    } catch (Exception e) {
      fail(name, id, "Exception occured");
      return false;
    }
  }

  /**
   * Same steps as the LegacyStore version, applied to entries read from the MongoDB-backed
   * SimpleStore.
   */
  private boolean convert(SimpleStore store, String name, String id, SimpleEntry entry) {
    if (entry == null) {
      return false;
    }

    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      store.get(id, out);
      byte[] bytes = out.toByteArray();

      if (!post(name, id, entry.data, bytes)) {
        return false;
      }

      if (!check(name, id, entry.metadata, entry.properties, bytes)) {
        return false;
      }

      if (name.equals("job") || name.equals("transaction")) {
        List<AbstractMap.SimpleEntry<String, String>> compositions =
            getCompositions(entry.metadata.getAsString("composition"));
        for (AbstractMap.SimpleEntry<String, String> composition : compositions) {
          String compositionName = composition.getKey();
          String compositionId = composition.getValue();
          if (name.equals("job") && compositionName.equals("transaction")) {
            SimpleStore transactionStore = SimpleStore.open(compositionName);
            if (!convert(transactionStore, transactionStore.getName(), compositionId, transactionStore.get(compositionId))) {
              fail(name, id, "composition is invalid [" + entry.metadata.getAsString("composition") + "]");
              return false;
            }
          } else if (name.equals("transaction") && compositionName.equals("data")) {
            SimpleStore dataStore = SimpleStore.open(compositionName);
            if (!convert(dataStore, dataStore.getName(), compositionId, dataStore.get(compositionId))) {
              return false;
            }
          } else if (name.equals("transaction") && compositionName.equals("document")) {
            SimpleStore documentStore = SimpleStore.open(compositionName);
            if (!convert(documentStore, documentStore.getName(), compositionId, documentStore.get(compositionId))) {
              return false;
            }
          }
        }
      }

      if (name.equals("job")) {
        done(name, id);
      }

      return true;
    } catch (StoreException e) {
      fail(name, id, "StoreException occured");
      return false;
    } catch (Exception e) {
      fail(name, id, "Exception occured");
      return false;
    }
  }

  /**
   * Same steps as the other versions, but the source and the target share Store and differ only by
   * connection. The entry is read on the source connection, and the write happens on the default
   * one.
   */
  private boolean convert(Store store, String name, String id, Entry entry) {
    if (entry == null) {
      return false;
    }

    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      store.get(id, out);
      byte[] bytes = out.toByteArray();

      try {
        // post writes to the target, so the default connection is selected for it. The finally
        // block switches back even on failure, so later source reads and composition lookups still
        // use the source.
        Store.open("service").defaultConnection();
        if (!post(name, id, entry.data, bytes)) {
          return false;
        }
      } finally {
        Store.open("service").switchConnection(CURRENT_PRODUCT_CONNECTION);
      }

      if (!check(name, id, entry.metadata, entry.properties, bytes)) {
        return false;
      }

      if (name.equals("job") || name.equals("transaction")) {
        List<AbstractMap.SimpleEntry<String, String>> compositions =
            getCompositions(entry.metadata.getAsString("composition"));
        for (AbstractMap.SimpleEntry<String, String> composition : compositions) {
          String compositionName = composition.getKey();
          String compositionId = composition.getValue();
          if (name.equals("job") && compositionName.equals("transaction")) {
            Store transactionStore = Store.open(compositionName);
            if (!convert(transactionStore, transactionStore.getName(), compositionId, transactionStore.get(compositionId))) {
              fail(name, id, "composition is invalid [" + entry.metadata.getAsString("composition") + "]");
              return false;
            }
          } else if (name.equals("transaction") && compositionName.equals("data")) {
            Store dataStore = Store.open(compositionName);
            if (!convert(dataStore, dataStore.getName(), compositionId, dataStore.get(compositionId))) {
              return false;
            }
          } else if (name.equals("transaction") && compositionName.equals("document")) {
            Store documentStore = Store.open(compositionName);
            if (!convert(documentStore, documentStore.getName(), compositionId, documentStore.get(compositionId))) {
              return false;
            }
          }
        }
      }

      if (name.equals("job")) {
        done(name, id);
      }

      return true;
    } catch (StoreException e) {
      fail(name, id, "StoreException occured");
      return false;
    } catch (Exception e) {
      fail(name, id, "Exception occured");
      return false;
    }
  }

  /**
   * Reads the entry just written back from the target, compares its content byte by byte, and then
   * compares metadata and properties key by key. The target may have more keys than the source,
   * but not fewer.
   */
  private boolean check(String name, String id, Leaf metadata, Leaf properties, byte[] bytes)
      throws StoreException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The read-back must come from the target, so the default connection is selected for it and
    // the source connection restored right after.
    Store.open("service").defaultConnection();
    Entry newEntry = Store.open(name).get(id, out);
    Store.open("service").switchConnection(CURRENT_PRODUCT_CONNECTION);
    if (newEntry == null) {
      fail(name, id, "entry is null");
      return false;
    }

    byte[] newBytes = out.toByteArray();
    // Lengths are compared first so that the byte loop never indexes past the shorter array. The
    // first differing byte is reported in hex with its offset, for example "[a/d] 17 of 200".
    if (bytes.length != newBytes.length) {
      fail(name, id, "content length is not match [" + bytes.length + "/" + newBytes.length + "]");
      return false;
    }
    for (int i = 0; i < bytes.length; i++) {
      byte b = bytes[i];
      byte newB = newBytes[i];
      if (b != newB) {
        fail(name, id,
            "content bit is not match [" + Integer.toHexString(bytes[i] & 0xFF) + "/" + Integer.toHexString(newBytes[i]
                & 0xFF) + "] " + i + " of " + bytes.length);
        return false;
      }
    }

    if (metadata.size() > newEntry.metadata.size()) {
      fail(name, id, "metadata size is not match [" + metadata.size() + "/" + newEntry.metadata.size() + "]");
      return false;
    }
    if (properties.size() > newEntry.properties.size()) {
      fail(name, id, "properties size is not match [" + properties.size() + "/" + newEntry.properties.size() + "]");
      return false;
    }

    if (!check(name, id, metadata, newEntry.metadata, "metadata")) {
      return false;
    }
    if (!check(name, id, properties, newEntry.properties, "properties")) {
      return false;
    }

    return true;
  }

  /**
   * Checks each source key against the target, skipping "cache." keys and any key containing
   * "content.length". A missing target key or a differing value fails the entry. Only string,
   * number and boolean values are supported; any other source type counts as a failure.
   */
  private boolean check(String name, String id, Leaf leaf, Leaf newLeaf, String leafName) {
    for (String key : leaf.keySet()) {
      if (key.startsWith("cache.")) {
        continue;
      }
      if (key.contains("content.length")) {
        continue;
      }
      Leaf srcLeaf = leaf.get(key);
      if (srcLeaf == null) {
        fail(name, id, "src " + leafName + " leaf [" + key + "] is null");
        return false;
      }
      Leaf destLeaf = newLeaf.get(key);
      if (destLeaf == null) {
        fail(name, id, "dest " + leafName + " leaf [" + key + "] is null");
        return false;
      }
      // The source job.id is compared through its string form, since convertJob may have replaced
      // it with the entry id.
      if (key.equals("job.id")) {
        srcLeaf = new StringLeaf(leaf.getAsString("job.id"));
      }
      switch (srcLeaf.getType()) {
        case STRING:
          if (!isStringEquals(srcLeaf, destLeaf)) {
            fail(name, id, "string value of " + leafName + " [" + key + "] is not equals [" + srcLeaf.asString() + "/" + destLeaf.asString() + "]");
            return false;
          }
          break;
        case NUMBER:
          if (!isNumberEquals(srcLeaf, destLeaf)) {
            fail(name, id, "number value of " + leafName + " [" + key + "] is not equals [" + srcLeaf.asDouble() + "/" + destLeaf.asDouble() + "]");
            return false;
          }
          break;
        case BOOLEAN:
          if (!isBooleanEquals(srcLeaf, destLeaf)) {
            fail(name, id, "boolean value of " + leafName + " [" + key + "] is not equals [" + srcLeaf.asBool() + "/" + destLeaf.asBool() + "]");
            return false;
          }
          break;
        default:
          fail(name, id, "type of " + leafName + " [" + key + "] is invalid [" + srcLeaf.getType().name() + "]");
          return false;
      }
    }
    return true;
  }

  // Treats known representation differences between the old and the new value as equal.
  private boolean isStringEquals(Leaf srcLeaf, Leaf destLeaf) {
    String srcValue = srcLeaf.asString();
    String destValue = destLeaf.asString();
    if (srcValue.equals(destValue)) {
      return true;
    }
    if (srcValue.matches("0+\\.0+") && destValue.equals("0")) {
      return true;
    }
    if (srcValue.contains(".") && srcValue.endsWith("0") && !destValue.contains(".")) {
      return true;
    }
    if (srcValue.matches("\\d{4}/\\d{2}/\\d{2}") && destValue.equals(srcValue + " 00:00:00.000")) {
      return true;
    }
    if (srcValue.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}") && destValue.equals(srcValue + ".000")) {
      return true;
    }
    if (srcValue.equals("") && !destValue.equals("")) {
      return true;
    }
    return false;
  }

  /**
   * Compares the two values as doubles with exact equality, so 1 and 1.0 match but values that
   * differ only by rounding do not.
   */
  private boolean isNumberEquals(Leaf srcLeaf, Leaf destLeaf) {
    double srcValue = srcLeaf.asDouble();
    double destValue = destLeaf.asDouble();
    return (srcValue == destValue);
  }

  private boolean isBooleanEquals(Leaf srcLeaf, Leaf destLeaf) {
    boolean srcValue = srcLeaf.asBool();
    boolean destValue = destLeaf.asBool();
    return (srcValue == destValue);
  }

  /**
   * Builds a target Entry with the source id, reusing the source data Leaf and its "metadata" and
   * "property" children (added as empty leaves when absent). It rewrites jobs or transactions by
   * name and writes the entry with the source bytes. Names other than job, transaction, data and
   * document are rejected without writing.
   */
  private boolean post(String name, String id, Leaf data, byte[] bytes) throws StoreException {
    ByteArrayInputStream in = new ByteArrayInputStream(bytes);

    Entry entry = new Entry(id);
    entry.data = data;
    entry.metadata = (data.containsKey("metadata")) ? data.get("metadata") : data.put("metadata", new HashLeaf());
    entry.properties = (data.containsKey("property")) ? data.get("property") : data.put("property", new HashLeaf());

    switch (name) {
      case "job":
        // convertJob may reject a job, for example when its site is missing; nothing is written
        // for a rejected job.
        if (!convertJob(entry)) {
          return false;
        }
        break;
      case "transaction":
        convertTransaction(entry);
        break;
      case "data":
      case "document":
        break;
      default:
        return false;
    }

    Store.open(name).put(entry, in);

    return true;
  }

  private void info(String message) {
    System.out.println(message);
  }

  /**
   * Only job entries count toward progress; other names return at once, so the counters match
   * totalJobCount.
   */
  private void done(String name, String id) {
    if (!name.equals("job")) {
      return;
    }

    currentJobCount++;
    doneJobCount++;

    // Success lines go to standard output, while fail writes to standard error, so the two streams
    // can be separated.
    System.out.println(
        "[" + String.format("%0" + jobCountDigits + "d", currentJobCount) + "/" + totalJobCount + "]: OK" +
	        " [" + id + "]");
  }

  private void fail(String name, String id, String message) {
    if (!name.equals("job")) {
      return;
    }

    currentJobCount++;
    failJobCount++;

    System.err.println(
        "[" + String.format("%0" + jobCountDigits + "d", currentJobCount) + "/" + totalJobCount + "]: NG" +
        " [" + id + "][" + message + "]");
  }

  // Splits "[name:id][name:id]..." into name/id pairs, skipping malformed or empty ids.
  private List<AbstractMap.SimpleEntry<String, String>> getCompositions(String value) {
    // Ids are kept in input order and duplicates are not removed. For example,
    // "[transaction:T1][data:D1]" yields (transaction,T1) and (data,D1), while "[transaction:]" or
    // "[nocolon]" is dropped. An empty string returns an empty list.
    List<AbstractMap.SimpleEntry<String, String>> list = new ArrayList<>();

    if (value.equals("")) {
      return list;
    }

    List<String> compositions = new ArrayList<>();
    // Each "][" boundary ends one bracketed item. The text is cut to start at the next "[" and the
    // search repeats, so the last item is taken after the loop without its outer brackets.
    for (int sep = value.indexOf("]["); sep != -1; sep = value.indexOf("][")) {
      compositions.add(value.substring(1, sep));
      value = value.substring(sep + 1);
    }
    if (value.length() > 0) {
      compositions.add(value.substring(1, value.length() - 1));
    }

    for (String composition : compositions) {
      // Only the first colon splits name from id, so an id containing colons stays whole.
      int pos = composition.indexOf(":");
      if (pos == -1) {
        continue;
      }

      String name = composition.substring(0, pos);
      String id = composition.substring(pos + 1);
      if (id.equals("")) {
        continue;
      }

      list.add(new AbstractMap.SimpleEntry<>(name, id));
    }

    return list;
  }

  /**
   * Rewrites a job's metadata and properties for the target. Only job.id is updated for products
   * other than PJS. For PJS the job must name a site found in the target "site" store, and the
   * code then sets expiration and job.times, fixes the last transaction id, removes many keys, and
   * fills work directory, output and user group defaults from the site.
   */
  private boolean convertJob(Entry entry) throws StoreException {
    Leaf metadata = entry.metadata;
    Leaf property = entry.properties;
    if (property.containsKey("job.id")) {
      property.put("job.id", entry.id);
    }
    if (productName != ProductName.PJS) {
      return true;
    }
    String siteId = property.getAsString("pjs.site.id");
    if (siteId.equals("")) {
      fail("job", entry.id, "pjs.site.id is empty");
      return false;
    }
    Store siteStore = Store.open("site");
    Entry siteEntry = siteStore.get(siteId);
    if (siteEntry == null) {
      fail("job", entry.id, "site entry is null [" + siteId + "]");
      return false;
    }
    String archiveId = metadata.getAsString("archive");
    boolean archive = !archiveId.equals("");
    // Jobs that are not archived, or that have no delete schedule, get an empty job.times; this
    // later allows the printer rewrite at the end of the method.
    if (!archive || archiveDeleteSchedule_ == null) {
      property.put("job.times", "");
    } else {
      long expirationTime = archiveDeleteSchedule_.getExpirationTime();
      if (expirationTime != -1) {
        if (!archiveDeleteSchedule_.getNotDeleteArchives().contains(archiveId)) {
          // An existing expiration earlier than the scheduled one is kept; for example, an
          // existing 1000 against a scheduled 5000 stays 1000. A value that cannot be read is
          // treated as absent.
          if (metadata.containsKey("expiration")) {
            long expiration = -1;
            try {
              expiration = metadata.getAsLong("expiration");
            } catch (Exception e) {
              Throwables.printStackTrace(e);
            }
            if (expiration != -1) {
              if (expiration < expirationTime) {
                expirationTime = expiration;
              }
            }
          }
          metadata.put("expiration", expirationTime);
        }
      }
      // Archived jobs without a job.times value get 1, whether or not an expiration was written.
      if (property.getAsString("job.times").equals("")) {
        property.put("job.times", 1);
      }
    }
    String lastTransactionId = null;
    // API jobs take the last transaction id from their properties. Other jobs use the last
    // transaction in the composition list and fall back to the property only when the list has
    // none.
    if (property.getAsBool("api", false)) {
      lastTransactionId = property.getAsString("last.transaction.id");
    } else {
      List<AbstractMap.SimpleEntry<String, String>> compositions = getCompositions(metadata.getAsString("composition"));
      for (AbstractMap.SimpleEntry<String, String> composition : compositions) {
        String compositionName = composition.getKey();
        String compositionId = composition.getValue();
        if (compositionName.equals("transaction")) {
          lastTransactionId = compositionId;
        }
      }
      if (lastTransactionId == null || lastTransactionId.equals("")) {
        String transactionId = property.getAsString("last.transaction.id");
        if (transactionId.equals("")) {
          fail("job", entry.id, "last.transaction.id is invalid [" + lastTransactionId + "]");
          return false;
        }
        lastTransactionId = transactionId;
        // Adds the fallback transaction to the composition string so that the job's metadata links
        // to the transaction named in last.transaction.id.
        metadata.put("composition",
            metadata.getAsString("composition") + "[transaction:" + lastTransactionId + "]");
      }
    }
    metadata.remove("archive");
    metadata.remove("cache.expiration");
    metadata.remove("metadata.published.nanoToken");
    metadata.remove("published");
    metadata.remove("updated");
    metadata.remove("updated.nanoToken");
    property.remove("cf.base");
    property.remove("cf.commandline");
    property.remove("cf.data");
    property.remove("cf.error.log.enable");
    property.remove("cf.home");
    // An existing work directory is cut down to its last path segment; otherwise the site's value
    // is copied in.
    if (property.containsKey("cf.opt.D")) {
      setJobWorkDir(entry);
    } else {
      property.put("cf.opt.D", siteEntry.properties.getAsString("cf.opt.D"));
    }
    if (!property.containsKey("cf.opt.s")) {
      property.put("cf.opt.s", siteEntry.properties.getAsString("cf.opt.s"));
    }
    property.remove("cf.out.filenameType");
    property.remove("cf.out.name");
    property.remove("cf.result.input.filename");
    property.remove("cf.result.message");
    property.remove("conf.path");
    property.remove("date");
    property.remove("filter.pjs-fixup.enable");
    property.remove("filter.pjs-setup.enable");
    property.remove("hidden");
    property.remove("id.overridable");
    property.remove("in");
    property.remove("in.name.short");
    property.remove("job.status");
    property.remove("job.times.noincrement");
    property.remove("lock.path");
    property.remove("metadata.archive");
    property.remove("metadata.metadata.published.nanoToken");
    property.remove("metadata.published");
    property.remove("metadata.updated");
    property.remove("metadata.updated.nanoToken");
    property.remove("mf.directory");
    property.remove("mf.directory.id");
    // When no directory name is set, the site's path is tried first, then a "path" inside the
    // site's JSON property, then the site file named by site_id. Each source is used only if the
    // earlier ones gave an empty name, and the result may still be empty.
    if (!property.containsKey("mf.directory.name") || property.getAsString("mf.directory.name").equals("")) {
      String path = getPathName(siteEntry.properties.getAsString("path"));
      if (path.equals("") && siteEntry.properties.containsKey("json")) {
        String json = siteEntry.properties.getAsString("json");
        Leaf leaf = new HashLeaf();
        // A JSON parse error is printed and the empty leaf kept, so this step just finds no path.
        try {
          leaf = Json.loadJsonFromString(json);
        } catch (Exception e) {
          Throwables.printStackTrace(e);
        }
        if (leaf.containsKey("path")) {
          path = getPathName(leaf.getAsString("path"));
        }
      }
      if (path.equals("") && siteEntry.properties.containsKey("site_id")) {
        String siteFileId = siteEntry.properties.getAsString("site_id");
        Leaf leaf = readSite(siteFileId);
        if (leaf != null && leaf.containsKey("path")) {
          path = getPathName(leaf.getAsString("path"));
        }
      }
      property.put("mf.directory.name", path);
    }
    property.remove("mf.directory.path");
    property.remove("mf.home");
    property.remove("mfpjs.delete.on.fixup");
    property.remove("mf.site.hook.name");
    property.remove("mf.site.task.name");
    property.put("last.transaction.id", lastTransactionId);
    property.remove("onlyOnce");
    property.remove("out");
    property.remove("out.name.short");
    property.remove("pjs.home");
    property.remove("pjs.job.mode");
    String userGroupId = property.getAsString("pjs.usergroup.id");
    if (userGroupId.equals("")) {
      property.put("pjs.usergroup.id", "admin");
    }
    property.remove("pjs.usergroup.name");
    property.remove("sample");
    property.remove("service.name");
    property.remove("sites.path");
    property.remove("storage.path");
    property.remove("storage.type");
    property.remove("time");

    // mode keeps the interpreted original value for the rest of the method, even after the cf.mode
    // property is rewritten below.
    CreateFormMode mode = CreateFormMode.interpret(property.getAsString("cf.mode"));

    String cfOutType = property.getAsString("cf.out.type");
    // For file output the output name must share its base with the input name. If it does not, or
    // is missing, it becomes the input base plus the mode's suffix: in.name "a.csv" with out.name
    // "b.pdf" becomes "a." followed by that suffix.
    if (cfOutType.equals("file")) {
      if (!property.containsKey("cf.out.todir")) {
        property.put("cf.out.todir", property.getAsString("job.output"));
      }
      String inName = property.getAsString("in.name");
      if (property.containsKey("out.name")) {
        String outName = property.getAsString("out.name");
        if (!Files.removeSuffix(inName).equals(Files.removeSuffix(outName))) {
          property.put("out.name", Files.removeSuffix(inName) + "." + mode.getOutputFileNameSuffix());
        }
      } else {
        property.put("out.name", Files.removeSuffix(inName) + "." + mode.getOutputFileNameSuffix());
      }
    }

    if (mode == CreateFormMode.COLLECT) {
      property.put("cf.mode", CreateFormMode.CAST.getProductName());
    }

    // An unreadable result code is printed and treated as 0, which turns off the printer rewrite
    // below.
    int cfResultCode = 0;
    try {
      cfResultCode = property.getAsInt("cf.result.code");
    } catch (Exception e) {
      Throwables.printStackTrace(e);
    }
    String jobTimes = property.getAsString("job.times");

    // Uses the local mode, so a job that was COLLECT still qualifies after its cf.mode was
    // replaced above. The site's print settings, with "-" when absent, then override it and the
    // output type becomes printer.
    if (cfResultCode < 0 && jobTimes.equals("") && property.containsKey("pjs.printer.id") && mode == CreateFormMode.COLLECT) {
      property.put("cf.mode", siteEntry.properties.getAsString("cf.mode", "-"));
      property.put("cf.opt.#", property.getAsString("job.output"));
      property.put("cf.opt.Sd", siteEntry.properties.getAsString("cf.opt.Sd", "-"));
      property.put("cf.opt.St", siteEntry.properties.getAsString("cf.opt.St", "-"));
      property.put("cf.out.type", "printer");
    }

    return true;
  }

  /**
   * Returns the last segment after a forward or back slash; a path with no separator, such as
   * "reports", gives "". The empty result makes convertJob try the next source for the directory
   * name.
   */
  private String getPathName(String path) {
    path = path.replace('\\', '/');
    int pos = path.lastIndexOf('/');
    if (pos != -1) {
      path = path.substring(pos + 1);
    } else {
      path = "";
    }
    return path;
  }

  private void convertTransaction(Entry entry) {
    Transaction.cleanupProperties(entry);
  }

  /**
   * Unlike getPathName, a value with no separator is kept whole: "a/b/work" and "a\b\work" both
   * become "work", and "work" stays "work".
   */
  private void setJobWorkDir(Entry entry) {
    Leaf properties = entry.properties;
    if (properties.containsKey("cf.opt.D")) {
      String workDir = properties.getAsString("cf.opt.D");
      if (workDir.contains("/")) {
        workDir = workDir.replace("/", "\\");
      }
      int index = workDir.lastIndexOf("\\");
      if (index != -1) {
        workDir = workDir.substring(index + 1);
      }
      properties.put("cf.opt.D", workDir);
    }
  }

  /**
   * Uses the "path" property of the "sites" setting when it is present and not empty; otherwise it
   * falls back to a "sites" folder under the environment's private configuration directory.
   */
  private File getSitesPath() throws StoreException {
    Environment env = EnvironmentMF.getInstance();

    Store store = Store.open("setting");
    Entry entry = store.get("sites");
    if (entry == null) {
      return new File(env.getConfPrivateDir(), "sites");
    }

    String path = entry.getProperty("path");
    if (path == null || path.equals("")) {
      return new File(env.getConfPrivateDir(), "sites");
    }
    return new File(path);
  }

  /**
   * Reads a site definition file as UTF-8 JSON from the sites directory. An empty id, a missing or
   * non-regular file, or any read or parse error gives null, which convertJob treats as "no path
   * found".
   */
  private Leaf readSite(String siteId) throws StoreException {
    if (siteId == null || siteId.equals("")) {
      return null;
    }
    File file = new File(getSitesPath(), siteId);
    if (!file.exists() || !file.isFile()) {
      return null;
    }

    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
      return Json.loadJson(in);
    } catch (IOException e) {
      Throwables.printStackTrace(e);
      return null;
    } catch (JsonParseException e) {
      Throwables.printStackTrace(e);
      return null;
    } catch (Exception e) {
      Throwables.printStackTrace(e);
      return null;
    }
  }
}
