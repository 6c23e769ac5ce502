// Stand-in for the Garderel backend, which can't be had (see StubServer.kt): the mails it would send. Each one is printed
// as a `MAIL to=<email> link=<url>` (or `code=<code>`) line and kept, so a test reads the last link or code per e-mail.
package com.garderel.stubs.server

import java.util.concurrent.CopyOnWriteArrayList

/** A mail the backend would send: a confirmation or password-reset link, or a login code. */
data class Mail(val to: String, val link: String? = null, val code: String? = null)

class MailOutbox {
    private val sent = CopyOnWriteArrayList<Mail>()

    fun send(mail: Mail) {
        sent += mail
        println("MAIL to=${mail.to} " + if (mail.link != null) "link=${mail.link}" else "code=${mail.code}")
    }

    /** The last confirmation or reset link sent to [email], or null. */
    fun lastLink(email: String): String? = sent.lastOrNull { it.to == normalEmail(email) && it.link != null }?.link

    /** The last login code sent to [email], or null. */
    fun lastCode(email: String): String? = sent.lastOrNull { it.to == normalEmail(email) && it.code != null }?.code
}
