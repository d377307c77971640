/*
 * Builds display text from values CryptoBase holds, such as two stored dates, two FieldSet
 * records, key bytes and encoded arrays. Dates are parsed from pairs of ASCII digits, moved
 * forward nine hours with day, month and year rollover, and joined with lookup strings. The
 * FieldSet builders walk parts from last to first and wrap each one in lookup strings and caller
 * labels. Most public methods are one-line wrappers that pick primaryFields or secondaryFields, a
 * separator and a label, then call formatDate, joinReversed, buildFull or getMiddlePartText.
 */
package com.dalleria.mvaccine.crypto;

import java.io.UnsupportedEncodingException;

public class CryptoFormatter extends CryptoBase {
    /**
     * Public and empty by default. setSecret replaces it, and buildTrimmed, buildWithDefaults,
     * buildWithDate and buildWithSuffix pass it to the builders.
     */
    public String secret = "";

    public String formatDate(String rawDate, String delimiter) {
        // Reads bytes 0 to 7, two ASCII digits each for year, month, day and hour, so shorter
        // input throws ArrayIndexOutOfBoundsException. Bytes past index 7 are ignored.
        byte[] bytes = rawDate.getBytes();
        // upper day limit per month, indexed by month - 1
        int[] extra = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        String result = "";

        if (rawDate != null) {
            // Subtracting 48, the code of '0', turns a digit byte into its value: "24031522" gives
            // year 24, month 3, day 15 and hour 22.
            int year = (bytes[0] - 48) * 10 + (bytes[1] - 48);
            int month = (bytes[2] - 48) * 10 + (bytes[3] - 48);
            int day = (bytes[4] - 48) * 10 + (bytes[5] - 48);
            int hour = (bytes[6] - 48) * 10 + (bytes[7] - 48);

            // Two-digit years pivot at 50: 51 to 99 become 1951 to 1999, and 00 to 50 become 2000
            // to 2050.
            if (year > 50) {
                year += 1900;
            } else {
                year += 2000;
            }
            // Divisibility by four alone marks a leap year. Across 1951 to 2050 this agrees with
            // the Gregorian rule, because 2000 is a leap year.
            if (year % 4 == 0) {
                extra[1] = 29;
            }

            // shift the hour by nine and roll the date forward
            hour = hour + 9;

            // The hour is never written to the result. It only decides whether a day is added:
            // hour 22 plus 9 is 31, so day 15 becomes 16.
            if (hour > 23) {
                day++;
            }

            // At most one day is ever added, so overflowing a month always lands on day 1. For
            // example, "24022920" gives day 30, which exceeds 29 for 2024, so the date becomes 1
            // March.
            if (day > extra[month - 1]) {
                day = 1;
                month++;
            }

            // Reached only from 31 December, which rolls to 1 January of the next year.
            if (month > 12) {
                month = 1;
                year++;
            }

            // Month and day are appended as plain integers, so 3 becomes "3". Which lookup string
            // goes before each one depends only on whether the number is below 10.
            String yearText = new Integer(year).toString();
            if (month < 10) {
                result = yearText + Separators.get("") + month;
            } else {
                result = yearText + LabelStrings.get("") + month;
            }

            if (day < 10) {
                result = result + Separators.get("") + day;
            } else {
                result = result + LabelStrings.get("") + day;
            }
        }
        return result;
    }

    /**
     * Slices characters 0-1, 2-3 and 4-5 of the raw firstDate and interleaves lookup strings. Text
     * shorter than six characters throws StringIndexOutOfBoundsException.
     */
    public String getFormattedDate() {
        String date = this.getIndexedVariant(0);
        return LabelStrings.get("") + date.substring(0, 2) + Separators.get("")
                + date.substring(2, 4) + LabelStrings.get("") + date.substring(4, 6)
                + Separators.get("");
    }

    /**
     * Tests the primary key against TAG_0 to TAG_14 in order and returns at the first tag where
     * matches gives 0, so an earlier tag wins if several match. Even-numbered tags yield the
     * LabelStrings lookup and odd-numbered ones the Separators lookup; if none match, the
     * Separators lookup is returned.
     */
    public String identifyDevice() throws CryptoException {
        LabelStrings temp = new LabelStrings();
        byte[] key = Keys.primary.key;

        if (temp.matches(key, Tags.TAG_0) == 0) {
            return new String(LabelStrings.get(""));
        }

        if (temp.matches(key, Tags.TAG_1) == 0) {
            return new String(Separators.get(""));
        }

        if (temp.matches(key, Tags.TAG_2) == 0) {
            return new String(LabelStrings.get(""));
        }

        if (temp.matches(key, Tags.TAG_3) == 0) {
            return new String(Separators.get(""));
        }

        if (temp.matches(key, Tags.TAG_4) == 0) {
            return new String(LabelStrings.get(""));
        }

        if (temp.matches(key, Tags.TAG_5) == 0) {
            return new String(Separators.get(""));
        }

        if (temp.matches(key, Tags.TAG_6) == 0) {
            return new String(LabelStrings.get(""));
        }

        if (temp.matches(key, Tags.TAG_7) == 0) {
            return new String(Separators.get(""));
        }

        if (temp.matches(key, Tags.TAG_8) == 0) {
            return new String(LabelStrings.get(""));
        }

        if (temp.matches(key, Tags.TAG_9) == 0) {
            return new String(Separators.get(""));
        }

        if (temp.matches(key, Tags.TAG_10) == 0) {
            return new String(LabelStrings.get(""));
        }

        if (temp.matches(key, Tags.TAG_11) == 0) {
            return new String(Separators.get(""));
        }

        if (temp.matches(key, Tags.TAG_12) == 0) {
            return new String(LabelStrings.get(""));
        }

        if (temp.matches(key, Tags.TAG_13) == 0) {
            return new String(Separators.get(""));
        }

        if (temp.matches(key, Tags.TAG_14) == 0) {
            return new String(LabelStrings.get(""));
        }

        return new String(Separators.get(""));
    }

    /**
     * From the last part down to index 0, appends a lookup string, the part decoded with the
     * default charset, and the separator. The separator follows every part, including the final
     * one, and buildTrimmed relies on that. A count of 0 gives an empty string.
     */
    public String joinReversed(FieldSet fieldSet, String prefix, String separator) throws UnsupportedEncodingException {
        StringBuffer stringBuffer = new StringBuffer();
        int index = fieldSet.count - 1;

        while (index >= 0) {
            String sep = LabelStrings.get("") + new String(fieldSet.parts[index]) + separator;
            stringBuffer.append(sep);
            index--;
        }
        return stringBuffer.toString();
    }

    /**
     * Concatenates a Separators lookup, the first part of primaryFields and the label. Then come
     * each part from last to first followed by the label, the middle part followed by the label,
     * and finally lastPart with no label. The opening segment always comes from primaryFields
     * through buildWithSuffix, even when secondaryFields is passed.
     */
    public String buildFull(FieldSet fieldSet, String separator, String label) throws UnsupportedEncodingException {
        String prefix = new String();
        String defaultVal = Separators.get("") + this.buildWithSuffix() + label;
        String result = prefix + defaultVal;
        int index = fieldSet.count - 1;

        while (index >= 0) {
            String itemLabel = LabelStrings.get("") + new String(fieldSet.parts[index]) + label;
            result = result + itemLabel;
            index--;
        }

        String numFields = Separators.get("") + new String(fieldSet.middlePart) + label;
        result = result + numFields;
        String terminator = LabelStrings.get("") + new String(fieldSet.lastPart);
        return result + terminator;
    }

    /**
     * Index 0 returns the raw firstDate text. Indexes 1 and 2 run it through formatDate with
     * different delimiter lookups, and any other index returns an empty string.
     */
    public String getIndexedVariant(int index) {
        if (index == 0) {
            return new String(firstDate);
        } else if (index == 1) {
            return formatDate(new String(firstDate), LabelStrings.get(""));
        } else {
            return index == 2 ? formatDate(new String(firstDate), Separators.get("")) : "";
        }
    }

    public String getVariantByIndex(int index) {
        if (index == 0) {
            return new String(secondDate);
        } else if (index == 1) {
            return formatDate(new String(secondDate), LabelStrings.get(""));
        } else {
            return index == 2 ? formatDate(new String(secondDate), Separators.get("")) : "";
        }
    }

    /**
     * Converts the first part of primaryFields to characters and returns the text before the first
     * Separators lookup string, or the whole text if that string is absent.
     */
    public String readTerminatedString() throws UnsupportedEncodingException {
        byte[] data = getRawBytes(primaryFields);
        char[] chars = Codec.toChars(data, data.length);
        String text = new String(chars);
        int pos = text.indexOf(Separators.get(""));

        if (pos < 0) {
            return text.substring(0);
        }

        return text.substring(0, pos);
    }

    public String getMiddlePartText(FieldSet fieldSet) throws UnsupportedEncodingException {
        return new String(fieldSet.middlePart);
    }

    public String getFirstPartText(FieldSet fieldSet, String label) throws UnsupportedEncodingException {
        return new String(fieldSet.firstPart);
    }

    public String getVariantOf(int index) {
        return this.getIndexedVariant(index);
    }

    /**
     * Returns the FieldSet's own array, so writes by the caller change the stored part.
     */
    public byte[] getRawBytes(FieldSet fieldSet) throws UnsupportedEncodingException {
        return fieldSet.firstPart;
    }

    public String getEncodedText() {
        return Encoder.encode(encoded);
    }

    public String getPrefixedValueText() {
        return new String(Separators.get("") + prefixedValue);
    }

    public String buildJoined(String prefix, String separator) throws UnsupportedEncodingException {
        return this.joinReversed(primaryFields, prefix, separator);
    }

    public CryptoFormatter() {
    }

    public String getIdText() {
        return Encoder.encode(idBytes);
    }

    public byte[] getValueBytes() {
        return valueBytes;
    }

    public CryptoSession createSession() throws CryptoException {
        return new CryptoSession(this.encoded);
    }

    public byte[] getEncoded() {
        return encoded;
    }

    /**
     * Copies the final 20 bytes of Keys.rawData; for a 52-byte array that is indices 32 to 51.
     * Arrays shorter than 20 bytes throw.
     */
    public byte[] getLast20Bytes() {
        byte[] d = this.getRawData();
        byte[] last20 = new byte[20];
        System.arraycopy(d, d.length - 20, last20, 0, 20);
        return last20;
    }

    public String getSecret() {
        return this.secret;
    }

    public String getKeyText() {
        return Encoder.encode(Keys.primary.key);
    }

    /**
     * The arguments reach buildFull swapped: label is passed as its separator, and separator as
     * the label placed after each segment.
     */
    public String buildReversed(String separator, String label) throws UnsupportedEncodingException {
        return this.buildFull(secondaryFields, label, separator);
    }

    public String buildWithDefault() throws UnsupportedEncodingException {
        return this.getMiddlePartText(primaryFields);
    }

    public CryptoFormatter(byte[] key) throws CryptoException {
        super(key);
    }

    /**
     * Removes exactly one trailing character, the end of the separator that joinReversed appends
     * after the last part. This needs a one-character separator, and an empty primaryFields makes
     * substring throw.
     */
    public String buildTrimmed() throws UnsupportedEncodingException {
        String joined = this.joinReversed(primaryFields, this.secret, LabelStrings.get(""));
        return joined.substring(0, joined.length() - 1);
    }

    public String getIndexedVariantAt(int index) {
        return this.getVariantByIndex(index);
    }

    public byte[] getRawData() {
        return Keys.rawData;
    }

    public String buildWithDefaults() throws UnsupportedEncodingException {
        return this.buildFull(secondaryFields, this.secret, LabelStrings.get(""));
    }

    public String buildWithDate() throws UnsupportedEncodingException {
        return this.buildFull(primaryFields, this.secret, Separators.get(""));
    }

    public String getTextValue() {
        return textValue;
    }

    public int computeHash() {
        return Codec.hash(Separators.get("").getBytes(), firstDate);
    }

    public String getPlainValueText() {
        return new String("" + plainValue);
    }

    public String buildWithSuffix() throws UnsupportedEncodingException {
        return this.getFirstPartText(primaryFields, this.secret);
    }

    public String buildWithMarker(String separator) throws UnsupportedEncodingException {
        return this.buildFull(primaryFields, separator, LabelStrings.get(""));
    }

    public String buildWithMarkerSuffix(String separator) throws UnsupportedEncodingException {
        return this.joinReversed(primaryFields, separator, LabelStrings.get(""));
    }

    public String buildWithSecondary() throws UnsupportedEncodingException {
        return this.getMiddlePartText(secondaryFields);
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    /**
     * Same slicing as getFormattedDate, but applied to the raw secondDate.
     */
    public String getFormattedDateAlt() {
        String date = this.getVariantByIndex(0);
        return LabelStrings.get("") + date.substring(0, 2) + Separators.get("")
                + date.substring(2, 4) + LabelStrings.get("") + date.substring(4, 6)
                + Separators.get("");
    }

    public byte[] getExtraBytes() {
        return extraBytes;
    }

    public String buildWithText(String label) throws UnsupportedEncodingException {
        return this.getFirstPartText(primaryFields, label);
    }

    public String buildPrimary(String prefix, String separator) throws UnsupportedEncodingException {
        return this.buildFull(primaryFields, prefix, separator);
    }

    public byte[] getBlockBytes() {
        return blockBytes;
    }

    public String buildWithSeparator(String prefix) throws UnsupportedEncodingException {
        return this.buildFull(secondaryFields, prefix, Separators.get(""));
    }
}
