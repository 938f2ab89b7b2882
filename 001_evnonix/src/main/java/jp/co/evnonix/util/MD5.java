/*
 * Produces hexadecimal MD5 digests of an object's toString text encoded as UTF-8, in a fixed
 * 32-digit form and an older unpadded form. Both return an empty string when MD5 is unavailable.
 */
package jp.co.evnonix.util;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.co.evnonix.lang.Throwables;

public class MD5 {

    /**
     * 入力文字列（ex.ConnectAccount）からMD5ハッシュ値（32文字固定）を生成
     *
     * @param o
     *            入力文字列
     * @return 不正な場合は空文字 MD5ハッシュ値
     */
    public static String hashCode(Object o) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            md5.reset();
            // A null argument throws NullPointerException here, which neither catch handles.
            md5.update(o.toString().getBytes("UTF-8"));

            byte[] digests = md5.digest();
            BigInteger integer = new BigInteger(1, digests);

            // BigInteger with signum 1 reads the digest as non-negative and %032x left-pads with
            // zeros, so a digest starting with 0x00 still gives 32 digits.
            return new String(String.format("%032x", integer));
        } catch (NoSuchAlgorithmException e) {
            Throwables.printStackTrace(e);
        } catch (IOException e) {
        }

        return "";
    }

    /**
     * 入力文字列（ex.ConnectAccount）からMD5ハッシュ値(互換性維持用)を生成
     *
     * @param o
     *            入力文字列
     * @return 不正な場合は空文字 MD5ハッシュ値
     */
    public static String hashCodeLegacy(Object o) {
        StringBuilder s = new StringBuilder();

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            md5.reset();
            md5.update(o.toString().getBytes("UTF-8"));

            byte[] digests = md5.digest();

            for (byte digest : digests) {
                // Each byte is written without padding, so 0x0a gives a rather than 0a; the result
                // can be shorter than 32 characters and then differs from hashCode's output.
                s.append(Integer.toHexString(0xFF & digest));
            }
        } catch (NoSuchAlgorithmException e) {
            Throwables.printStackTrace(e);
        } catch (IOException e) {
        }

        return new String(s);
    }
}
