/*
 * Small string helpers: random strings built from fixed character sets, and first-letter
 * capitalization.
 */
package org.calbenex.nowhere.browserforchildren

import java.util.Random

object Tools {
    @JvmStatic
    fun getRandomString(sizeOfRandomString: Int): String {
        val ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM"
        val random = Random()
        val sb = StringBuilder(sizeOfRandomString)
        for (i in 0 until sizeOfRandomString)
            // Each character is picked independently from the 62 letters and digits; a size of 0
            // gives an empty string.
            sb.append(ALLOWED_CHARACTERS[random.nextInt(ALLOWED_CHARACTERS.length)])
        return sb.toString()
    }

    @JvmStatic
    fun getRandomNumericString(sizeOfRandomString: Int): String {
        val ALLOWED_CHARACTERS = "0123456789"
        val random = Random()
        val sb = StringBuilder(sizeOfRandomString)
        for (i in 0 until sizeOfRandomString)
            sb.append(ALLOWED_CHARACTERS[random.nextInt(ALLOWED_CHARACTERS.length)])
        return sb.toString()
    }

    /**
     * Upper-cases the first character; null or empty input gives an empty string.
     */
    @JvmStatic
    fun capitalize(input: String?): String {
        return when (input?.length ?: 0) {
            0 -> ""
            else -> {
                // A first character that is already upper case returns the input unchanged;
                // "hello" becomes "Hello", and "1abc" stays "1abc" because uppercaseChar leaves
                // digits alone.
                if (input!![0].isUpperCase()) {
                    input
                } else {
                    input[0].uppercaseChar() + input.substring(1)
                }
            }
        }
    }
}
