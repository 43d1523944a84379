/*
 * Theme stored by constant name; missing or unknown names load as SYSTEM.
 */
package br.com.weltedex.data

enum class ThemePref {
    SYSTEM,
    LIGHT,
    DARK,
}
