package com.xyz.app.ui

import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Both fields write straight into caller-owned state. The SQL uses if not exists and create or
 * replace, so pasting it again is harmless.
 */
internal class SupabaseSettingsSection(
    private val clipboard: ClipboardManager,
    private val sbUrlDelegate: MutableState<String>,
    private val sbKeyDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        val sbUrl by sbUrlDelegate
        val sbKey by sbKeyDelegate
        Field("URL del proyecto (https://….supabase.co)", sbUrl, keyboard = KeyboardType.Uri) { sbUrlDelegate.value = it }
        Field("Clave pública (anon o publishable)", sbKey) { sbKeyDelegate.value = it }
        Note("Pega una vez este SQL en Supabase → SQL Editor. Crea un buzón que solo se usa con funciones: con la clave pública nadie puede listar ni leer los trozos.")
        // Table access is revoked, so anon reaches rows only through the two security-definer
        // functions. xyz_put ignores inbox names shorter than 32 characters and purges rows older
        // than two days on every call. xyz_take deletes as it returns, so each body is read once.
        // Bodies must stay under 4000 characters.
        OutlinedButton(
            // Copies the setup SQL for the inbox table and its functions to the clipboard.
            onClick = {
                clipboard.setText(
                    AnnotatedString(
                        """
                create table if not exists xyz_inbox (
                  id bigint generated always as identity primary key,
                  inbox text not null,
                  body text not null check (length(body) < 4000),
                  created_at timestamptz not null default now()
                );
                create index if not exists xyz_inbox_inbox on xyz_inbox(inbox);
                alter table xyz_inbox enable row level security;
                revoke all on xyz_inbox from anon, authenticated;

                create or replace function xyz_put(p_inbox text, p_body text) returns void
                language sql security definer set search_path = public as $$
                  insert into xyz_inbox(inbox, body) select p_inbox, p_body where length(p_inbox) >= 32;
                  delete from xyz_inbox where created_at < now() - interval '2 days';
                $$;

                create or replace function xyz_take(p_inbox text) returns setof text
                language sql security definer set search_path = public as $$
                  delete from xyz_inbox where inbox = p_inbox and length(p_inbox) >= 32 returning body;
                $$;

                revoke all on function xyz_put(text, text), xyz_take(text) from public;
                grant execute on function xyz_put(text, text), xyz_take(text) to anon;
                """.trimIndent(),
                    ),
                )
            },
            shape = cut(8.dp),
        ) {
            OutlinedButtonLabel()
        }
    }
}
