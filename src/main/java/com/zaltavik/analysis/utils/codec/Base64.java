package com.zaltavik.analysis.utils.codec;

/**
 * Base64 encoding and decoding.
 */
final class Base64 {

    /**
     * Number of 6-bit values; each Base64 character carries one sextet, so both tables are sized
     * from these limits.
     */
    private static final int SIGN = -128;
    private static final int ASCII_LIMIT = 128; // ASCII has 128 chars only
    private static final int SEXTET_RANGE = 64;
    private static final int TRIPLE_BITS = 24; // Deal with the input as triple byte chunks

    private static final int BYTE_BITS = 8; // byte is 8-bits based

    private static final int HALF_WORD_BITS = 16;
    /**
     * Four characters decode to three bytes, so the input without whitespace must be a multiple of
     * this.
     */
    private static final int QUAD_LENGTH = 4;
    private static final char PAD_CHAR = '=';
    private static final boolean LENIENT_MODE = false;

    /**
     * Maps each ASCII character to its 6-bit Base64 value, or -1 if it is not
     * a Base64 alphabet character.
     */
    private static final byte[] DECODE_TABLE = new byte[ASCII_LIMIT];

    /**
     * The 64 Base64 alphabet characters, indexed by their 6-bit value.
     */
    private static final char[] ENCODE_TABLE = new char[SEXTET_RANGE];



    static {
        // Every slot starts at -1, so characters outside the alphabet, including '=', fail
        // isBase64Char.
        for (int i = 0; i < ASCII_LIMIT; i++) {
            DECODE_TABLE[i] = -1;
        }
        for (int i = 'Z'; i >= 'A'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'A');
        }
        for (int i = 'z'; i >= 'a'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'a' + 26);
        }
        for (int i = '9'; i >= '0'; i--) {
            DECODE_TABLE[i] = (byte) (i - '0' + 52);
        }

        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;

        for (int index = 0; index <= 25; index++) {
            ENCODE_TABLE[index] = (char) ('A' + index);
        }

        for (int index = 26, source = 0; index <= 51; index++, source++) {
            ENCODE_TABLE[index] = (char) ('a' + source);
        }

        for (int index = 52, source = 0; index <= 61; index++, source++) {
            ENCODE_TABLE[index] = (char) ('0' + source);
        }
        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';
    }


    /**
     * Computes if this ch value is a valid UPPER or lower case base64 character.
     *
     * @param ch the character to validate
     * @return <code>true</code> if valid base64 character
     */
    private static boolean isBase64Char(char ch) {
        // The range check comes first because indexing DECODE_TABLE with a char of 128 or more
        // would throw.
        return ((ch < ASCII_LIMIT) &&  DECODE_TABLE[ch] != -1);
    }




    /**
     * Returns null for null input and "" for an empty array. The output length is always a
     * multiple of four. For example, 5 bytes give 40 bits: one full triple plus 16 leftover bits,
     * so 8 chars ending in one '='.
     */
    protected static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        int lengthDataBits = data.length * BYTE_BITS;
        if (lengthDataBits == 0) {
            return "";
        }

        // Always 0, 8 or 16, because the length is a whole number of bytes.
        int fewerThan24bits = lengthDataBits % TRIPLE_BITS;
        int numberTriplets = lengthDataBits / TRIPLE_BITS;
        int numberQuartet = fewerThan24bits != 0 ? numberTriplets + 1 : numberTriplets;
        char[] encodedData = new char[numberQuartet * QUAD_LENGTH];
        byte firstByte;
        int encodedIndex = 0;
        int dataIndex = 0;

        byte val1,val2,val3;
        for (int i = 0; i < numberTriplets; i++) {

            val1 = data[dataIndex++];
            val2 = data[dataIndex++];
            val3 = data[dataIndex++];

            byte b2 = (byte) (val2 & 0xf);
            byte d1 = (byte) (val1 & 3);
            // Shifting a negative byte sign-extends it. The XOR clears the copied sign bits in the
            // low 8, and the byte cast drops the rest. For example, 0xFF gives 0xFFFFFF3F, which
            // casts to 63.
            byte d2 = (byte) ((val1 & SIGN) == 0 ? val1 >> 2 : (val1) >> 2 ^ 0xc0);

            byte d3 = (byte) ((val2 & SIGN) == 0 ? val2 >> 4 : (val2) >> 4 ^ 0xf0);
            byte d4 = (byte) ((val3 & SIGN) == 0 ? val3 >> 6 : (val3) >> 6 ^ 0xfc);
            // "Man" (0x4D 0x61 0x6E) gives sextets 19, 22, 5 and 46, which encode as "TWFu".
            encodedData[encodedIndex++] = ENCODE_TABLE[d2];
            encodedData[encodedIndex++] = ENCODE_TABLE[d1<<4 | d3];
            encodedData[encodedIndex++] = ENCODE_TABLE[b2<<2 | d4];
            encodedData[encodedIndex++] = ENCODE_TABLE[val3 & 0x3f];
        }
        // Remaining one or two bytes are padded with '='
        switch (fewerThan24bits) {
            // One byte left: 0x4D gives sextets 19 and 16, which encode as "TQ==". The second
            // sextet keeps only the byte's low two bits; the rest are zero.
            case BYTE_BITS:
                firstByte = data[dataIndex];
                byte d1 = (byte) (firstByte & 3);
                byte d2 = (byte) ((firstByte & SIGN) == 0 ? firstByte >> 2 : firstByte >> 2 ^ 0xc0);
                encodedData[encodedIndex++] = ENCODE_TABLE[d2];
                encodedData[encodedIndex++] = ENCODE_TABLE[d1 << 4];
                encodedData[encodedIndex++] = PAD_CHAR;
                encodedData[encodedIndex]  = PAD_CHAR;
                break;
            // Two bytes left: 0x4D 0x61 give sextets 19, 22 and 4, which encode as "TWE=".
            case HALF_WORD_BITS:
                firstByte = data[dataIndex++];
                byte secondByte = data[dataIndex];
                d1 = (byte) (secondByte & 0xf);
                d2 = (byte) (firstByte & 3);
                byte d3 = (byte) ((firstByte & SIGN) == 0 ? firstByte >> 2 : firstByte >> 2 ^ 0xc0);
                byte d4 = (byte) ((secondByte & SIGN) == 0 ? secondByte >> 4 : secondByte >> 4 ^ 0xf0);
                encodedData[encodedIndex++] = ENCODE_TABLE[d3];
                encodedData[encodedIndex++] = ENCODE_TABLE[d4 | d2 << 4];
                encodedData[encodedIndex++] = ENCODE_TABLE[d1 << 2];
                encodedData[encodedIndex]  = PAD_CHAR;
                break;
        }
        return new String(encodedData);
    }

    /**
     * Returns null for null input, for a length that is not a multiple of 4 once whitespace is
     * removed, and for characters outside the alphabet. Returns an empty array when only
     * whitespace remains.
     */
    protected static byte[] decode(String base64Data) {
        if (base64Data == null) {
            return null;
        }

         char[] base64Chars = base64Data.toCharArray();
         // Non-whitespace is compacted to the front in place; characters past the returned count
         // are ignored.
         int numberQuadruple = removeWhitespace(base64Chars);
         if (numberQuadruple % QUAD_LENGTH != 0) {
            return null;
        }
        numberQuadruple /= QUAD_LENGTH;

        if (numberQuadruple == 0) {
            return new byte[0];
        }

        // Sized for full triples; padded endings are copied into a shorter array.
        byte decodedData[] = new byte[numberQuadruple*3];
        int encodeIndex=-1,index=0;
        byte processedValue[]= new byte[QUAD_LENGTH],temp;
        char nextChar;

        // All quadruples except the last one must be complete
        int end = numberQuadruple-1;
        // A '=' in any earlier quadruple is rejected here because DECODE_TABLE maps it to -1.
        for(int i = 0; i < end;i++){
            processedValue[0] = isBase64Char(nextChar = base64Chars[index++]) ? DECODE_TABLE[nextChar] : -1;
            if(processedValue[0] == -1) return null;
            processedValue[1] = isBase64Char(nextChar = base64Chars[index++]) ? DECODE_TABLE[nextChar] : -1;
            if(processedValue[1] == -1) return null;
            processedValue[2] = isBase64Char(nextChar = base64Chars[index++]) ? DECODE_TABLE[nextChar] : -1;
            if(processedValue[2] == -1) return null;
            processedValue[3] = isBase64Char(nextChar = base64Chars[index++]) ? DECODE_TABLE[nextChar] : -1;
            if(processedValue[3] == -1) return null;
            decodedData[++encodeIndex] = (byte)(processedValue[0]<<2 |  processedValue[1] >> 4);
            decodedData[++encodeIndex] = (byte)((processedValue[1] & 0xf)<<4 |  processedValue[2] >> 2 & 0xf)  ;
            // The byte cast drops the bits shifted above bit 7.
            decodedData[++encodeIndex] = (byte)(processedValue[2]<<6 | processedValue[3]);
        }
        // The last quadruple may end with one or two pad characters
        char leftChar = base64Chars[index++];
        byte temp1,temp2;
        if(isBase64Char(leftChar)){
            char rightChar = base64Chars[index++];
              if(isBase64Char(rightChar)){
               temp  = DECODE_TABLE[leftChar];//Should be never -1
                temp1 =  DECODE_TABLE[rightChar];//Should be never -1
                leftChar = base64Chars[index++];
                rightChar = base64Chars[index];

                // No padding
                if(isBase64Char(leftChar) && isBase64Char(rightChar)){
                    temp2 = DECODE_TABLE[leftChar] ;//Should be never -1
                    byte temp3 = DECODE_TABLE[rightChar];//Should be never -1
                    decodedData[++encodeIndex] = (byte)(temp<<2 |  temp1 >> 4);
                    decodedData[++encodeIndex] = (byte)((temp1 & 0xf)<<4 |  temp2 >> 2 & 0xf)  ;
                    decodedData[++encodeIndex] = (byte)(temp3 | temp2<<6 );
                    return decodedData;
                }
                // Two pad characters: one decoded byte
                if(isPadChar(leftChar) && isPadChar(rightChar)){
                    // Rejects input whose unused low bits are set, such as "TR==" (R is 17), so
                    // each byte sequence has only one accepted form.
                    if((temp1 & 0xf) != 0){
                        return null;
                    }
                    // Holds the bytes decoded so far plus one more.
                    byte[] tmp = new byte[encodeIndex + 1+1];
                    System.arraycopy(decodedData,0,tmp,0,encodeIndex+1);
                    tmp[++encodeIndex] = (byte)(temp<<2 |  temp1 >> 4);
                    return tmp;
                }
                // One pad character: two decoded bytes
                  if(isBase64Char(leftChar) && isPadChar(rightChar)){
                      temp2 = DECODE_TABLE[leftChar];
                      // The third character's low two bits are unused and must be zero.
                      if((temp2 & 3) != 0){
                          return null;
                      }
                        byte[] tmp = new byte[encodeIndex + 1+2];
                        System.arraycopy(decodedData,0,tmp,0,encodeIndex+1);
                      tmp[++encodeIndex] = (byte)(temp<<2 |  temp1 >> 4);
                        tmp[++encodeIndex] = (byte)((temp1 & 0xf) << 4 | (temp2>>2 & 0xf));

                        return tmp;
                    }
            }
        }
        // Reached for pad patterns like "AB=C", a pad in the first two positions, or a third
        // character outside the alphabet before one pad.
        return null;
    }

    /**
     * Removes all whitespace from an array of characters. The remaining characters are moved
     * to the front of the array.
     *
     * @param characters
     *            an array of characters containing a base64 encoded string
     * @return the number of non-whitespace characters
     */
    private static int removeWhitespace(char[] characters) {
        if (characters == null) {
            // take no action
            return 0;
        }

        int newIndex = 0;
        for (char character : characters) {
            if (!isWhitespace(character)) {
                characters[newIndex++] = character;
            }
        }
        return newIndex;
    }

    /**
     * If <code>octect</code> is one of the byte values considered white space.
     *
     * @param octect value to check
     * @return <code>true</code> if the given argument is a white space character <code>false</code> otherwise
     */
    private static boolean isWhitespace(char octect) {
        // Only these four characters are skipped. Any other character, such as form feed, stays in
        // the input and makes decode return null.
        switch(octect){
            case ' ':
            case '\r':
            case '\n':
            case '\t':
                return true;
            default:
                return false;
        }
    }

    /**
     * If <code>octect</code> is the unique pad-character.
     *
     * @param octect
     *            value to check
     * @return <code>true</code> if the given argument is <code>'='</code>
     */
    private static boolean isPadChar(char octect) {
        return octect == PAD_CHAR;
    }

}
