/*
 * Immutable event pairing originator names with a message or call lifecycle type.
 */
package com.dratadex.soundless.core

class MessageCallEvent(val originatorNames: List<String>, val type: Type) {
    enum class Type {
        Message, CallStarted, CallAnswered, CallDeclined, CallFinished, Unknown
    }
}
