/*
 * Shows the view model's contacts in two groups, those with `collected` false and those with it
 * true, and lets the user add, edit, import, export, save, write to and delete them. The `editing`
 * state decides whether a form appears above the list, and each row's tap or the toolbar's plus
 * button fills it. Saving goes through `vm.upsertContact`, whose returned text becomes the form's
 * error, and a null return closes the form. Import and export hand the document the user picks to
 * the view model, and nothing happens when the picker is cancelled.
 */
package br.com.weltedex.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.weltedex.contacts.Contact
import br.com.weltedex.mail.Person

/** Contatos do aparelho: os salvos e, à parte, os coletados dos envios. */
@Composable
fun ContactsSpace(vm: MailViewModel) {
    // Only decides whether the toolbar buttons show their words next to their icons.
    val wide = LocalWide.current
    // The contact in the form: a new one (blank e-mail) or a copy of the one being edited.
    var editing by remember { mutableStateOf<Contact?>(null) }
    // The message returned by the last save attempt. It is cleared whenever the form is opened or
    // cancelled, so an old message never shows on another contact.
    var error by remember { mutableStateOf<String?>(null) }
    // The picker returns a null uri when the user backs out, and in that case nothing is imported.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.importContacts(uri)
    }
    // Saves as vCard. The suggested file name is given later, at launch, and a null uri means the
    // user cancelled.
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/vcard")) { uri ->
        if (uri != null) vm.exportContacts(uri)
    }
    // Both lists are filtered again on every recomposition, and each contact falls into exactly
    // one of them because the test is a single boolean.
    val saved = vm.contacts.filter { !it.collected }
    val collected = vm.contacts.filter { it.collected }

    Column(Modifier.fillMaxSize().background(P.pane)) {
        Row(Modifier.fillMaxWidth().background(P.side).padding(start = 14.dp, end = 6.dp).height(46.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("Contatos", color = P.text, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // A blank e-mail is what marks the form as new: the form's title tests
            // `initial.email.isBlank()`.
            Tb(PI.plus, "Novo contato", { editing = Contact(email = ""); error = null }, showLabel = wide)
            // Octet-stream and plain text too, since many file managers label .vcf/.csv that way.
            Tb(PI.download, "Importar", { importer.launch(arrayOf("text/vcard", "text/x-vcard", "text/directory", "text/csv",
                "text/comma-separated-values", "text/plain", "application/octet-stream")) }, showLabel = wide)
            Tb(PI.send, "Exportar", { exporter.launch("contatos.vcf") }, showLabel = wide)
        }
        Divider()
        // The form closes only when `upsertContact` returns null. Any other return stays on screen
        // as the error, with the fields kept as typed. Cancel clears both the contact and the
        // error.
        editing?.let { c ->
            ContactForm(c, error, onSave = { error = vm.upsertContact(it); if (error == null) editing = null }, onCancel = { editing = null; error = null })
            Divider()
        }
        // The test covers all contacts, so once any collected contact exists the list appears,
        // even when its "Meus contatos (0)" header has no rows under it.
        if (vm.contacts.isEmpty()) {
            EmptyState("Nenhum contato ainda. Adicione ou importe (.vcf/.csv).", Modifier.weight(1f))
        } else {
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                item { Section("Meus contatos (${saved.size})") }
                // Tapping a row puts that contact into the form as its starting values and clears
                // any old error.
                items(saved) { c -> ContactRow(vm, c) { editing = c; error = null } }
                if (collected.isNotEmpty()) {
                    // The header and its hint make up one list item, so they scroll together.
                    item {
                        Section("Coletados (${collected.size})")
                        Hint("Quem recebeu mensagens suas. Salve para guardar entre os contatos.", Modifier.padding(horizontal = 14.dp))
                    }
                    items(collected) { c -> ContactRow(vm, c) { editing = c; error = null } }
                }
            }
        }
    }
}

@Composable
private fun Section(title: String) {
    Text(title, color = P.muted, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 14.dp, top = 12.dp, bottom = 4.dp))
}

/**
 * The form edits local copies of four fields. Only Save hands them back, merged into `initial`.
 */
@Composable
private fun ContactForm(initial: Contact, error: String?, onSave: (Contact) -> Unit, onCancel: () -> Unit) {
    // Keyed on the contact, so opening another one resets the fields.
    var name by remember(initial) { mutableStateOf(initial.name) }
    var email by remember(initial) { mutableStateOf(initial.email) }
    var phone by remember(initial) { mutableStateOf(initial.phone) }
    var company by remember(initial) { mutableStateOf(initial.company) }
    Column(Modifier.fillMaxWidth().background(P.side).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Uses the same blank e-mail test as the plus button to tell adding from editing.
        Text(if (initial.email.isBlank()) "Adicionar contato" else "Editar contato", color = P.text, fontWeight = FontWeight.Bold)
        val field = Modifier.widthIn(max = 480.dp).fillMaxWidth()
        PomboInput(name, { name = it }, field, "Nome")
        PomboInput(email, { email = it }, field, "E-mail", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        PomboInput(phone, { phone = it }, field, "Telefone", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
        PomboInput(company, { company = it }, field, "Empresa")
        // The error comes from the parent's save result and is not checked here.
        error?.let { Hint(it, color = P.danger) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // `copy` carries every other field from `initial`, such as `id` and `collected`, so
            // the save still refers to the same contact.
            PrimaryButton("Salvar", { onSave(initial.copy(name = name, email = email, phone = phone, company = company)) })
            BorderButton("Cancelar", onCancel)
        }
    }
}

/**
 * One contact line: a letter badge, the name with its details, and icon actions that act at once
 * without opening the form.
 */
@Composable
private fun ContactRow(vm: MailViewModel, c: Contact, onEdit: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onEdit).padding(start = 14.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(34.dp).clip(CircleShape).background(P.accentSoft), contentAlignment = Alignment.Center) {
            // The badge is the first character of `display`, uppercased. An empty `display` leaves
            // the badge blank.
            Text(c.display.take(1).uppercase(), color = P.accent, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(c.display, color = P.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Joins only the non-blank details. For example, an e-mail "a@x" with a blank phone
            // and company "Y" gives "a@x · Y", and all three blank give an empty line.
            Text(listOf(c.email, c.phone, c.company).filter { it.isNotBlank() }.joinToString(" · "), color = P.muted, fontSize = 12.5.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The actions and their words scroll sideways where they leave the name no room.
        Row(Modifier.weight(1f, fill = false).horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            // Offered only for a collected contact whose e-mail is not yet among the contacts.
            // Only the name and e-mail go into the new `Person`, so phone and company are not
            // passed.
            if (c.collected && !vm.isContact(c.email)) {
                Tb(PI.plus, "Salvar ${c.email} nos contatos", { vm.saveContact(Person(c.name, c.email)) }, showLabel = false, filled = false)
            }
            // Opens a new draft addressed with `c.address()`.
            Tb(PI.pencil, "Escrever para ${c.email}", { vm.compose(Draft(to = c.address())) }, showLabel = false, filled = false)
            // Deletes by `id`, through the same set-taking call used for several contacts.
            Tb(PI.trash, "Excluir ${c.email}", { vm.deleteContacts(setOf(c.id)) }, showLabel = false, filled = false)
        }
    }
}
