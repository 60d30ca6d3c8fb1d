/*
 * Computes and holds a short challenge response: the random from a ChallengeRandom is expanded to
 * one 16-byte block, encrypted with AES under the first 16 bytes of a Cidpu, and a slice of the
 * ciphertext becomes the response. create feeds computeResponse into the constructor, which
 * accepts only the 7-byte and 4-byte results the two branches produce. Two instances are equal
 * when their response bytes match.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import com.jallazo.inblue.utils.sdk.Utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptedId {

    private final static String LABEL = "IBL/CryptedId";
    final static int RESPONSE_LONG_LENGTH = 7;
    final static int RESPONSE_SHORT_LENGTH = 4;

    private final static int AES_BLOCK_LENGTH = 16;
    private final static int RESPONSE_OFFSET = 2;

    private final static byte[] SUFFIX_BYTES = {(byte) 0xbc, 0x14, 0x53, 0x56, (byte) 0xba, (byte) 0xfe, 0x00, 0x28};

    private final byte[] response;

    /**
     * Copies the input, so later changes to the caller's array do not reach the stored response;
     * any length other than 7 or 4 throws IllegalStateException.
     */
    public CryptedId(byte[] response) {
        if (response == null) {
            throw new IllegalStateException("Null response byte array");
        } else if (response.length == RESPONSE_LONG_LENGTH) {
            this.response = Arrays.copyOf(response,RESPONSE_LONG_LENGTH);
        } else if (response.length == RESPONSE_SHORT_LENGTH) {
            this.response = Arrays.copyOf(response,RESPONSE_SHORT_LENGTH);
        } else {
            throw new IllegalStateException("Bad length for response array:"
                    + response.length + ", should be: " + RESPONSE_LONG_LENGTH);
        }
    }

    private static byte[] computeResponse(Cidpu cidpu, ChallengeRandom random) {

        byte[] responseData;

        // A 9-byte random selects the 7-byte response and an 8-byte random selects the 4-byte one.
        if(random.toBytes().length == ChallengeRandom.LONG_LENGTH) {
            byte[] finalHash = new byte[AES_BLOCK_LENGTH];
            System.arraycopy(random.toBytes(), 0, finalHash, 0, random.toBytes().length);
            // fill the rest of the block with the complement of the leading random bytes
            for (int i = 0; i < AES_BLOCK_LENGTH - ChallengeRandom.LONG_LENGTH; i++) {
                // Bytes 9 to 15 take the complements of bytes 0 to 6; a leading 0x12, for example,
                // puts 0xED at index 9.
                finalHash[i + ChallengeRandom.LONG_LENGTH] = (byte) (~finalHash[i]);
            }

            // Only the first half of the 32-byte Cidpu is used as the key, so this is AES-128.
            byte[] encryptedRandom = aesEncrypt(
                    Arrays.copyOfRange(cidpu.toBytes(), 0, AES_BLOCK_LENGTH /* AES Block Length */),
                    finalHash);
            // Keeps ciphertext bytes 2 to 8, seven bytes.
            responseData = Arrays.copyOfRange(encryptedRandom, RESPONSE_OFFSET, RESPONSE_LONG_LENGTH + RESPONSE_OFFSET);
        } else if (random.toBytes().length == ChallengeRandom.SHORT_LENGTH) {
            // Eight random bytes followed by the eight fixed suffix bytes make exactly one block.
            byte[] finalHash = Utils.concat(random.toBytes(), SUFFIX_BYTES);
            byte[] encryptedRandom = aesEncrypt(
                    Arrays.copyOfRange(cidpu.toBytes(), 0, AES_BLOCK_LENGTH /* AES Block Length */),
                    finalHash);

            // Keeps ciphertext bytes 2 to 5, four bytes.
            responseData = Arrays.copyOfRange(encryptedRandom, RESPONSE_OFFSET, RESPONSE_SHORT_LENGTH + RESPONSE_OFFSET);
        } else {
            throw new IllegalArgumentException("Invalid Random length");
        }

        return responseData;
    }

    private static byte[] aesEncrypt(byte[] key, byte[] plainArray) {
        try {
            // ECB without padding encrypts the block as is, so the plaintext must be a multiple of
            // 16 bytes, which both branches give.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            SecretKeySpec skey = new SecretKeySpec(key, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, skey);

            return cipher.doFinal(plainArray);

        } catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            // Wraps the checked JCA exceptions in an unchecked one, so callers need not declare
            // them.
            throw new RuntimeException("AES initialisation error: " + e.getMessage());
        }
    }

    public static CryptedId create(Cidpu cidpu, ChallengeRandom random) {
        return new CryptedId(computeResponse(cidpu, random));
    }

    public byte[] getResponse () {
        return Arrays.copyOf(response, response.length);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }

        CryptedId other = (CryptedId) obj;
        // Compares contents rather than array identity.
        return Arrays.equals(this.response, other.response);
    }
}
