/*
 * Declares three constants, ALL, UNSEEN and FLAGGED, with no data or behavior.
 */
package br.com.weltedex.mail

enum class Filter {
    ALL,
    UNSEEN,
    FLAGGED,
}
