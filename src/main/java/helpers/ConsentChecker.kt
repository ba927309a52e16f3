package helpers

import android.content.Context
import android.telephony.TelephonyManager

/** Whether this user is to be asked for GDPR consent: the device's country is in the EU/EEA or the UK. */
object ConsentChecker {
    private val consentCountries = setOf(
        "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
        "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB"
    )

    fun check(context: Context): Boolean {
        val telephony = context.getSystemService(TelephonyManager::class.java)
        // Tries the SIM country, then the network, then the locale. Nulls and empty strings are
        // skipped, and finding none gives false.
        val country = listOfNotNull(telephony?.simCountryIso, telephony?.networkCountryIso,
            context.resources.configuration.locales[0].country).firstOrNull { it.isNotEmpty() }.orEmpty()
        // Upper-cased, because the telephony codes come in lower case.
        return country.uppercase() in consentCountries
    }
}
