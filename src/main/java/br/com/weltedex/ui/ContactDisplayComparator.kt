package br.com.weltedex.ui

import br.com.weltedex.contacts.Contact

/** Ordena contatos pelo nome exibido (ignora maiúsculas). */
private class ContactDisplayComparator : Comparator<Contact> {
    /**
     * lowercase() ignores the device locale, and names differing only in case compare equal.
     */
    override fun compare(a: Contact, b: Contact) = compareValues(
        a.display.lowercase(),
        b.display.lowercase(),
    )
}
