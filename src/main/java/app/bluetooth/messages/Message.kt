/*
 * Being sealed, a when over Message can cover each subtype without an else branch.
 */
package app.bluetooth.messages

sealed class Message
