package br.com.weltedex.ui

/**
 * Espaços (seções) do app.
 */
enum class Space { MAIL, CALENDAR, CONTACTS, SETTINGS }
