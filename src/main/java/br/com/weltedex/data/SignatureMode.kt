/*
 * Signature source, saved per account by constant name; unreadable stored text loads as EDITOR.
 */
package br.com.weltedex.data

enum class SignatureMode {
    EDITOR,
    HTML_FILE
}
