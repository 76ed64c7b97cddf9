/*
 * Outcome of a signer comparison; UNAVAILABLE means no verdict could be reached.
 */
package tv.eva.app.store.install

enum class StoreSignatureVerdict { MATCH, MISMATCH, UNAVAILABLE }
