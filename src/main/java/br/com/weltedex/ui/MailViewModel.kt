package br.com.weltedex.ui

import java.util.Locale

/**
 * Language pt, country BR, shared as a single instance.
 */
val PtBr: Locale = Locale("pt", "BR")
