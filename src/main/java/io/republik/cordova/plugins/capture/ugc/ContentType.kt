/*
 * Enumerates four kinds of user content: post, conversation, reply and challenge.
 */
package io.republik.cordova.plugins.capture.ugc

enum class ContentType {
    Post,
    Conversation,
    Reply,
    Challenge;
}
