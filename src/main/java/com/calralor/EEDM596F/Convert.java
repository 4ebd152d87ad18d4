/*
 * Static helpers: parsing signed readings and status words from device text, unit conversion
 * between Celsius and Fahrenheit rounded to one decimal, a one-byte additive checksum, conversions
 * among strings, hex text, bytes, binary-digit strings and big-endian integers, and splitting text
 * on a delimiter. Each method works only on its arguments; no state is shared beyond the log tag.
 * The four binary-string methods are instance methods, so they need a Convert object.
 */
package com.calralor.EEDM596F;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.StringTokenizer;

class Convert {
    private static final String TAG = "Convert";

    /**
     * Reads a sign character, then the next four characters as the number, e.g. "+25.3 " gives
     * 25.3 and "-12.5" gives -12.5. A first character other than '-' leaves the value positive.
     * Text shorter than five characters throws StringIndexOutOfBoundsException, and non-numeric
     * text such as "+OFL " throws NumberFormatException.
     */
    public static float stringToFloat(String data) {
        float value;
        String signData = data.substring(0, 1);
        value = Float.parseFloat(data.substring(1, 5));
        if (signData.equals("+")) {
        } else if (signData.equals("-")) {
            value = value * (-1);
        }

        return value;
    }

    public static String checkException(String data) {
        String exception;

        // Each test compares the whole five-character text, trailing space included, so "OPEN"
        // without the space gives "N".
        if (data.equals("OPEN ")) {
            exception = "O";
        } else if (data.equals("+OFL ")) {
            exception = "H";
        } else if (data.equals("-OFL ")) {
            exception = "L";
        } else
            exception = "N";

        return exception;
    }

    public static float getOFLValue(String data1, String deviceType, String tempUnit) {
        float value;

        // Only "OPEN " is mapped to 0; any other text, "+OFL " included, goes to stringToFloat.
        if (data1.equals("OPEN ")) {
            value = 0;
        } else
            value = stringToFloat(data1);

        return value;
    }

    public static String hexToString(String data) {

        StringBuilder stringBuilder = new StringBuilder();
        char[] hexData = data.toCharArray();
        // Decodes two hex digits into one character, e.g. "4142" gives "AB"; the length - 1 bound
        // skips a trailing odd digit.
        for (int count = 0; count < hexData.length - 1; count += 2) {
            int first = Character.digit(hexData[count], 16);
            int second = Character.digit(hexData[count + 1], 16);
            int value = first * 16 + second;
            stringBuilder.append((char) value);
        }

        return stringBuilder.toString();
    }

    /**
     * With "C" the input is taken as Fahrenheit and returned in Celsius, e.g. 77 gives 25.0; with
     * "F" the reverse, e.g. 25 gives 77.0. Any other unit string gives 0.0.
     */
    public static float CtoF(float data, String temp) {
        float value = 0.0f;
        String string_temp = "";

        if (temp.equals("C"))
            value = (float) ((data - 32) / 1.8);
        else if (temp.equals("F"))
            value = (float) ((data * 1.8) + 32);

        // Rounds to one decimal by formatting and re-parsing, e.g. 77.54 becomes 77.5. The format
        // uses Locale.US so the text has the decimal point parseFloat reads.
        string_temp = String.format(Locale.US, "%.1f", value);

        return Float.parseFloat(string_temp);
    }

    public static byte calculateCheckSum(byte[] req) {
        byte checkSum;
        int sum = 0;

        // Adds the signed values of every byte but the last, then keeps the low eight bits.
        // Example: {0x01, 0x02, 0x7F, x} sums to 130, giving (byte) 0x82. An array of zero or one
        // element gives 0.
        for (int i = 0; i < req.length - 1; i++)
            sum += req[i];
        checkSum = intToOneByte(sum);

        return checkSum;
    }

    public static byte intToOneByte(int i) {
        // Keeps the low eight bits, e.g. 300 becomes 44.
        return (byte) i;
    }

    public static int toInt(byte b) {
        // Reads the byte as unsigned, e.g. -1 gives 255.
        return ((int) b) & 0xFF;
    }

    /**
     * Each character code becomes two uppercase hex digits and a space, e.g. "AB" gives "41 42 ";
     * codes above 0xFF give more digits.
     */
    public static String stringToHex(String item) {
        String result = "";
        for (int i = 0; i < item.length(); i++)
            // int to hexa string
            result += String.format("%02X ", (int) item.charAt(i));

        return result;
    }

    /**
     * Same as stringToHex with a 0x prefix: "AB" gives "0x41 0x42 ".
     */
    public static String stringToHex0x(String item) {
        String result = "";
        for (int i = 0; i < item.length(); i++)
            // int to hexa string
            result += String.format("0x%02X ", (int) item.charAt(i));

        return result;
    }

    public static byte[] hexToByteArray(String hex) {
        if (hex == null || hex.length() == 0) {
            return null;
        }

        // Two hex digits per byte, either case, e.g. "0aFF" gives {10, -1}; an odd last digit is
        // dropped, and a pair that is not hex throws NumberFormatException.
        byte[] ba = new byte[hex.length() / 2];
        for (int i = 0; i < ba.length; i++) {
            ba[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return ba;
    }

    public static String byteArrayToHex(byte[] ba) {
        if (ba == null || ba.length == 0) {
            return null;
        }

        StringBuffer sb = new StringBuffer(ba.length * 2);
        String hexNumber;
        for (int x = 0; x < ba.length; x++) {
            // Prefixing "0" and keeping the last two characters pads single digits, e.g. 10 gives
            // "0a" and -1 gives "ff"; the output is lowercase.
            hexNumber = "0" + Integer.toHexString(0xff & ba[x]);

            sb.append(hexNumber.substring(hexNumber.length() - 2));
        }
        return sb.toString();
    }

    public static String byteToHex(byte b) {
        StringBuffer sb = new StringBuffer(2);
        String hexNumber;
        hexNumber = "0" + Integer.toHexString(0xff & b);
        sb.append(hexNumber.substring(hexNumber.length() - 2));
        return sb.toString();
    }

    /**
     * Same result as toInt.
     */
    public static int bytetoUnsignedInt(byte data) {
        int result = 0;
        result |= ((int) data) & 0xFF;
        return result;
    }

    /**
     * Converts a byte[] to a binary string.
     */
    public String byteArrayToBinaryString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; ++i) {
            sb.append(byteToBinaryString(b[i]));
        }
        return sb.toString();
    }

    /**
     * Converts a byte to a binary string.
     */
    public String byteToBinaryString(byte n) {
        StringBuilder sb = new StringBuilder("00000000");
        for (int bit = 0; bit < 8; bit++) {
            // Bit 0 goes to the last character, e.g. 5 gives "00000101"; a negative byte still
            // shows only its low eight bits, so -1 gives "11111111".
            if (((n >> bit) & 1) > 0) {
                sb.setCharAt(7 - bit, '1');
            }
        }
        return sb.toString();
    }

    /**
     * Converts a binary string to a byte.
     */
    public byte binaryStringToByte(String s) {
        byte ret = 0, total = 0;
        // Reads the first eight characters, the last of them as bit 0; any character but '1'
        // counts as 0, and a string shorter than eight throws.
        for (int i = 0; i < 8; ++i) {
            ret = (s.charAt(7 - i) == '1') ? (byte) (1 << i) : 0;
            total = (byte) (ret | total);
        }
        return total;
    }

    /**
     * Converts a binary string to a byte[].
     */
    public byte[] binaryStringToByteArray(String s) {
        // Characters past the last full group of eight are ignored.
        int count = s.length() / 8;
        byte[] b = new byte[count];
        for (int i = 1; i <= count; ++i) {
            b[i - 1] = binaryStringToByte(s.substring((i - 1) * 8, i * 8));
        }
        return b;
    }

    public static byte[] intToTwoBytes(int value) {

        byte[] result = new byte[2];

        // Keeps the low 16 bits, high byte first, e.g. 70000 (0x11170) gives {0x11, 0x70}.
        byte[] temp = ByteBuffer.allocate(4).putInt(value).array();
        result[0] = temp[2];
        result[1] = temp[3];

        return result;
    }

    public static int byteArrayToInt(byte[] bytes, int len) // Big Endian
    {
        if (len > 4) {
            throw new RuntimeException("Too big to fit in int");
        }

        int value = 0;
        // Example: {0x01, 0x02} with len 2 gives 258.
        for (int i = 0; i < len; i++) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }

    public static int byteToInt(byte[] bArray, ByteOrder byteOrder) {
        // The array is read as one int in the given order; fewer than four bytes make getInt throw
        // BufferUnderflowException, and more than four make put throw BufferOverflowException.
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(byteOrder);
        bb.put(bArray);
        bb.flip();
        return bb.getInt();
    }

    public static byte[] longToByteArray(long value) {
        // Eight bytes, most significant first, which is ByteBuffer's default order.
        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
        buffer.putLong(value);
        return buffer.array();
    }

    public static long byteArrayToLong(byte[] data) {
        // Reads the first eight bytes as a big-endian long; fewer than eight make getLong throw
        // BufferUnderflowException.
        ByteBuffer bb = ByteBuffer.allocate(64);
        bb.put(data);
        bb.flip();
        return bb.getLong();
    }

    public static String padEndSpace(String value, int spaceCount) {
        String mResult = value;
        // Longer values are returned unchanged, not cut; "AB" with 5 gives "AB   ".
        int paddingCount = spaceCount - value.length();

        if (paddingCount > 0) {
            for (int i = 0; i < paddingCount; i++) {
                mResult = mResult + " ";
            }
        }

        Log.e(TAG, "padEndSpace() : mResult=" + mResult);
        return mResult;
    }

    public static byte toByte(int i) {
        // For 128 to 255 this equals a plain cast, e.g. 200 gives 72 - 128 = -56; values up to 127
        // pass through as they are.
        return (byte) ((i > 127) ? (i % 128 - 128) : (i));
    }

    public static String byteArrayToIPString(byte[] bytes) {
        String conv_data = "";
        // Each of the first four bytes is printed unsigned, 0 to 255, and the four are joined with
        // dots.
        conv_data += byteArrayToInt(Arrays.copyOfRange(bytes, 0, 1), 1) + ".";
        conv_data += byteArrayToInt(Arrays.copyOfRange(bytes, 1, 2), 1) + ".";
        conv_data += byteArrayToInt(Arrays.copyOfRange(bytes, 2, 3), 1) + ".";
        conv_data += byteArrayToInt(Arrays.copyOfRange(bytes, 3, 4), 1);

        return conv_data;
    }

    public static String asciiBytesToString(byte[] bytes) {
        if (bytes == null || bytes.length == 0)
            return "";
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Each byte is widened with its sign, so bytes above 0x7F become characters from
            // U+FF80 up, e.g. -1 gives U+FFFF.
            chars[i] = (char) (bytes[i]);
        }
        return new String(chars);
    }


    /**
     *
     * delim 값으로 문자열을 분리합니다.
     * @param source ex: 001/002/123/0235/
     * @param delim  ex: /
     * @return {001,002,123,0235}
     */
    public static ArrayList<String> parseString(String source, String delim) {
        ArrayList<String> parseDatas = new ArrayList<>();
        // StringTokenizer treats every character of its delimiter string as a separator, so a
        // backslash splits too, and runs of separators give no empty items: "a//b/" with "/" gives
        // [a, b].
        StringTokenizer stringTokenizer = new StringTokenizer(source, "\\"+delim);
        while (stringTokenizer.hasMoreTokens()) {
            parseDatas.add(stringTokenizer.nextToken());
        }
        return parseDatas;
    }

    public static ArrayList<String> parseStringLen(String source, String delim, int itemLen) {
        ArrayList<String> parseDatas = new ArrayList<>();
        StringTokenizer stringTokenizer = new StringTokenizer(source, "\\"+delim);
        while (stringTokenizer.hasMoreTokens()) {
            parseDatas.add(stringTokenizer.nextToken());
        }

        // Merging happens only when there are more than itemLen + 1 tokens; tokens from index
        // itemLen on are then joined with no separator. Example: "a/b/c/d" with itemLen 2 gives
        // [a, b, cd], while "a/b/c" stays [a, b, c].
        if (parseDatas.size()-1 > itemLen) {
            StringBuilder sb = new StringBuilder();
            for (int i = itemLen; i < parseDatas.size(); i++) {
                sb.append(parseDatas.get(i));
            }

            parseDatas.subList(itemLen, parseDatas.size()).clear();
            parseDatas.add(sb.toString());
        }

        return parseDatas;
    }
}
