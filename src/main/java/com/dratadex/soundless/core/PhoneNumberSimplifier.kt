/*
 * Reduces a phone number string to its digits and plus signs, and can be passed anywhere a
 * String-to-String function is expected.
 */
package com.dratadex.soundless.core

object PhoneNumberSimplifier : Function1<String, String> {

    override fun invoke(number: String): String {

        val processedNumberBuilder = StringBuilder()
        for (i in 0 until number.length) {
            val ch = number[i]
            // isDigit also accepts non-ASCII Unicode digits, and every '+' is kept wherever it
            // appears. For example, "+1 (555) 010-99" becomes "+155501099".
            if (ch.isDigit() || ch == '+') {
                processedNumberBuilder.append(ch)
            }
        }
        return processedNumberBuilder.toString()
    }
}
