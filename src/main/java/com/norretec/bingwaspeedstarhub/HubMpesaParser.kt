/*
 * Turns a received-money message into a ParsedTransaction, or null when any required part is
 * missing. parse collapses all whitespace first and demands both "received from" and "Confirmed".
 * It then reads a ten-character id, a whole amount in Ksh and the sender section.
 * extractSenderSection cuts the text after "received from" up to the balance or cost wording.
 * extractCustomerName then takes the name around the phone number inside that section, if there is
 * one.
 */
package com.norretec.bingwaspeedstarhub

import java.util.Locale

object HubMpesaParser {
    data class ParsedTransaction(
        val transactionId: String,
        val phoneNumber: String,
        val customerName: String,
        val amount: Int,
        val rawMessage: String
    )

    fun parse(message: String): ParsedTransaction? {
        val clean = message
            .replace('\n', ' ')
            .replace('\r', ' ')
            .replace(Regex("""\s+"""), " ")
            .trim()
        if (clean.isBlank()) return null

        val received = clean.contains("received from", true)
        val confirmed = clean.contains("Confirmed", true)
        if (!received || !confirmed) return null

        /**
         * The id must open the cleaned text, so any text before it rejects the message; lowercase
         * ids match and are uppercased.
         */
        val txRegex = Regex("""^([A-Z0-9]{10})\s+Confirmed\b""", RegexOption.IGNORE_CASE)
        val txMatch = txRegex.find(clean)
        val txId = txMatch?.groupValues?.getOrNull(1)?.trim()?.uppercase(Locale.ROOT).orEmpty()
        if (txId.isBlank()) return null

        /**
         * "Ksh 1,500.00" gives 1500 with decimals "00" and is accepted, while "Ksh 1,500.50" is
         * rejected; digits that overflow Int also make toIntOrNull return null.
         */
        val amountRegex = Regex("""Ksh\s*(\d+(?:,\d{3})*)(?:\.(\d+))?""")
        val amountMatch = amountRegex.find(clean) ?: return null
        val amountText = amountMatch.groupValues.getOrNull(1)?.replace(",", "").orEmpty().trim()
        val decimals = amountMatch.groupValues.getOrNull(2).orEmpty().trim()
        val amount = amountText.toIntOrNull() ?: return null
        if (amount <= 0) return null
        if (decimals.isNotBlank() && decimals.any { it != '0' }) return null

        val senderSection = extractSenderSection(clean)
        if (senderSection.isBlank()) return null

        /**
         * Allows 07, 2547 or +2547 followed by eight digits or masking asterisks; the lookarounds
         * stop a match from starting or ending inside a longer digit run. No match still yields a
         * result with an empty phone.
         */
        val phoneRegex = Regex("""(?<![\d*])(?:\+?254|0)7[\d*]{8}(?![\d*])""")
        val phoneMatch = phoneRegex.find(senderSection)
        val phone = phoneMatch?.value?.trim().orEmpty()

        val name = extractCustomerName(senderSection, phoneMatch)
        return ParsedTransaction(
            transactionId = txId,
            phoneNumber = phone,
            customerName = name,
            amount = amount,
            rawMessage = message
        )
    }

    private fun extractSenderSection(raw: String): String {
        val match = Regex("""(?i)\breceived\s+from\b""").find(raw) ?: return ""
        val start = match.range.last + 1
        if (start >= raw.length) return ""
        val tail = raw.substring(start).trimStart(' ')
        // The sender section ends where the balance or cost part of the message begins
        val stopRegex = Regex("""(?i)(?:\.\s*|\s+)(?:new\s+account\s+balance|account\s+balance|new\s+utility\s+balance|new\s+m-pesa\s+balance|new\s+mpesa\s+balance|transaction\s+cost)\b""")
        // Without balance or cost wording, the whole remainder is the sender section.
        val stopMatch = stopRegex.find(tail) ?: return tail.trim()
        // The stop match begins at its leading period or space, so "JANE 0712***678. New M-PESA
        // balance" leaves "JANE 0712***678".
        return tail.substring(0, stopMatch.range.first).trim()
    }

    private fun extractCustomerName(senderSection: String, phoneMatch: MatchResult?): String {
        if (senderSection.isBlank()) return ""
        if (phoneMatch == null) {
            // With no phone, the whole section, trimmed of punctuation and capped at 80
            // characters, becomes the name.
            return senderSection.replace(Regex("""\s+"""), " ").trim(' ', '.', ',', ':', ';', '-').take(80)
        }
        val beforePhone = senderSection.substring(0, phoneMatch.range.first).trim(' ', '.', ',', ':', ';', '-')
        val afterPhone = senderSection.substring(phoneMatch.range.last + 1).trim(' ', '.', ',', ':', ';', '-')
        // Text after the phone wins; "0712345678 JOHN DOE" and "JOHN DOE 0712345678" both give
        // "JOHN DOE".
        val base = when {
            afterPhone.isNotBlank() -> afterPhone
            else -> beforePhone
        }
        return base.replace(Regex("""\s+"""), " ").trim(' ', '.', ',', ':', ';', '-').take(80)
    }
}
