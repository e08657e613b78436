package com.norvivo.expenses.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

/** Utility functions to provide information about currencies on the system.
 * Also detects if the currency has changed, based upon the country reported by the mobile network.
 *
 */
public class CurrencyUtils {
    
	/**
	 * Parallel to currencyNames: the code at index i is named by currencyNames[i], so both arrays
	 * must keep the same length and order.
	 */
	public static String[] currencyCodes={
        "AFN", //Afghani
        "DZD", //Algerian Dinar
        "ARS", //Argentine Peso
        "AMD", //Armenian Dram
        "AWG", //Aruban Guilder
        "AUD", //Australian Dollar
        "AZN", //Azerbaijanian Manat
        "BSD", //Bahamian Dollar
        "BHD", //Bahraini Dinar
        "THB", //Baht
        "PAB", //Balboa
        "BBD", //Barbados Dollar
        "BYR", //Belarussian Ruble
        "BZD", //Belize Dollar
        "BMD", //Bermudian Dollar
        "VEF", //Bolivar Fuerte
        "BOB", //Boliviano
        "BRL", //Brazilian Real
        "BND", //Brunei Dollar
        "BGN", //Bulgarian Lev
        "BIF", //Burundi Franc
        "XOF", //CFA Franc BCEAO
        "XAF", //CFA Franc BEAC
        "XPF", //CFP Franc
        "CAD", //Canadian Dollar
        "CVE", //Cape Verde Escudo
        "KYD", //Cayman Islands Dollar
        "GHS", //Cedi
        "CLP", //Chilean Peso
        "COP", //Colombian Peso
        "KMF", //Comoro Franc
        "CDF", //Congolese Franc
        "BAM", //Convertible Mark
        "NIO", //Cordoba Oro
        "CRC", //Costa Rican Colon
        "HRK", //Croatian Kuna
        "CUP", //Cuban Peso
        "CZK", //Czech Koruna
        "GMD", //Dalasi
        "DKK", //Danish Krone
        "MKD", //Denar
        "DJF", //Djibouti Franc
        "STD", //Dobra
        "DOP", //Dominican Peso
        "VND", //Dong
        "XCD", //East Caribbean Dollar
        "EGP", //Egyptian Pound
        "SVC", //El Salvador Colon
        "ETB", //Ethiopian Birr
        "EUR", //Euro
        "FKP", //Falkland Islands Pound
        "FJD", //Fiji Dollar
        "HUF", //Forint
        "GIP", //Gibraltar Pound
        "HTG", //Gourde
        "PYG", //Guarani
        "GNF", //Guinea Franc
        "GYD", //Guyana Dollar
        "HKD", //Hong Kong Dollar
        "UAH", //Hryvnia
        "ISK", //Iceland Krona
        "INR", //Indian Rupee
        "IRR", //Iranian Rial
        "IQD", //Iraqi Dinar
        "JMD", //Jamaican Dollar
        "JOD", //Jordanian Dinar
        "KES", //Kenyan Shilling
        "PGK", //Kina
        "LAK", //Kip
        "KWD", //Kuwaiti Dinar
        "MWK", //Kwacha
        "AOA", //Kwanza
        "MMK", //Kyat
        "GEL", //Lari
        "LVL", //Latvian Lats
        "LBP", //Lebanese Pound
        "ALL", //Lek
        "HNL", //Lempira
        "SLL", //Leone
        "RON", //Leu
        "LRD", //Liberian Dollar
        "LYD", //Libyan Dinar
        "SZL", //Lilangeni
        "LTL", //Lithuanian Litas
        "LSL", //Loti
        "MGA", //Malagasy Ariary
        "MYR", //Malaysian Ringgit
        "MUR", //Mauritius Rupee
        "MZN", //Metical
        "MXN", //Mexican Peso
        "MDL", //Moldovan Leu
        "MAD", //Moroccan Dirham
        "BOV", //Mvdol
        "NGN", //Naira
        "ERN", //Nakfa
        "NAD", //Namibia Dollar
        "NPR", //Nepalese Rupee
        "ANG", //Netherlands Antillean Guilder
        "ILS", //New Israeli Sheqel
        "TMT", //New Manat
        "TWD", //New Taiwan Dollar
        "NZD", //New Zealand Dollar
        "BTN", //Ngultrum
        "KPW", //North Korean Won
        "NOK", //Norwegian Krone
        "PEN", //Nuevo Sol
        "MRO", //Ouguiya
        "PKR", //Pakistan Rupee
        "MOP", //Pataca
        "TOP", //Pa'anga
        "UYU", //Peso Uruguayo
        "PHP", //Philippine Peso
        "GBP", //Pound Sterling
        "BWP", //Pula
        "QAR", //Qatari Rial
        "GTQ", //Quetzal
        "ZAR", //Rand
        "OMR", //Rial Omani
        "KHR", //Riel
        "MVR", //Rufiyaa
        "IDR", //Rupiah
        "RUB", //Russian Ruble
        "RWF", //Rwanda Franc
        "SHP", //Saint Helena Pound
        "SAR", //Saudi Riyal
        "RSD", //Serbian Dinar
        "SCR", //Seychelles Rupee
        "SGD", //Singapore Dollar
        "SBD", //Solomon Islands Dollar
        "KGS", //Som
        "SOS", //Somali Shilling
        "TJS", //Somoni
        "ZAR", //South African Rand
        "LKR", //Sri Lanka Rupee
        "SDG", //Sudanese Pound
        "SRD", //Surinam Dollar
        "SEK", //Swedish Krona
        "CHF", //Swiss Franc
        "SYP", //Syrian Pound
        "BDT", //Taka
        "WST", //Tala
        "TZS", //Tanzanian Shilling
        "KZT", //Tenge
        "TTD", //Trinidad and Tobago Dollar
        "MNT", //Tugrik
        "TND", //Tunisian Dinar
        "TRY", //Turkish Lira
        "AED", //UAE Dirham
        "USD", //US Dollar
        "UGX", //Uganda Shilling
        "COU", //Unidad de Valor Real
        "CLF", //Unidades de fomento
        "UZS", //Uzbekistan Sum
        "VUV", //Vatu
        "KRW", //Won
        "YER", //Yemeni Rial
        "JPY", //Yen
        "CNY", //Yuan Renminbi
        "ZMK", //Zambian Kwacha
        "ZWL", //Zimbabwe Dollar
        "PLN", //Zloty
	};
	
	public static String[] currencyNames={
        "Afghani",
        "Algerian Dinar",
        "Argentine Peso",
        "Armenian Dram",
        "Aruban Guilder",
        "Australian Dollar",
        "Azerbaijanian Manat",
        "Bahamian Dollar",
        "Bahraini Dinar",
        "Baht",
        "Balboa",
        "Barbados Dollar",
        "Belarussian Ruble",
        "Belize Dollar",
        "Bermudian Dollar",
        "Bolivar Fuerte",
        "Boliviano",
        "Brazilian Real",
        "Brunei Dollar",
        "Bulgarian Lev",
        "Burundi Franc",
        "CFA Franc BCEAO\u00a0",
        "CFA Franc BEAC\u00a0",
        "CFP Franc",
        "Canadian Dollar",
        "Cape Verde Escudo",
        "Cayman Islands Dollar",
        "Cedi",
        "Chilean Peso",
        "Colombian Peso",
        "Comoro Franc",
        "Congolese Franc",
        "Convertible Mark",
        "Cordoba Oro",
        "Costa Rican Colon",
        "Croatian Kuna",
        "Cuban Peso",
        "Czech Koruna",
        "Dalasi",
        "Danish Krone",
        "Denar",
        "Djibouti Franc",
        "Dobra",
        "Dominican Peso",
        "Dong",
        "East Caribbean Dollar",
        "Egyptian Pound",
        "El Salvador Colon",
        "Ethiopian Birr",
        "Euro",
        "Falkland Islands Pound",
        "Fiji Dollar",
        "Forint",
        "Gibraltar Pound",
        "Gourde",
        "Guarani",
        "Guinea Franc",
        "Guyana Dollar",
        "Hong Kong Dollar",
        "Hryvnia",
        "Iceland Krona",
        "Indian Rupee",
        "Iranian Rial",
        "Iraqi Dinar",
        "Jamaican Dollar",
        "Jordanian Dinar",
        "Kenyan Shilling",
        "Kina",
        "Kip",
        "Kuwaiti Dinar",
        "Kwacha",
        "Kwanza",
        "Kyat",
        "Lari",
        "Latvian Lats",
        "Lebanese Pound",
        "Lek",
        "Lempira",
        "Leone",
        "Leu",
        "Liberian Dollar",
        "Libyan Dinar",
        "Lilangeni",
        "Lithuanian Litas",
        "Loti",
        "Malagasy Ariary",
        "Malaysian Ringgit",
        "Mauritius Rupee",
        "Metical",
        "Mexican Peso",
        "Moldovan Leu",
        "Moroccan Dirham",
        "Mvdol",
        "Naira",
        "Nakfa",
        "Namibia Dollar",
        "Nepalese Rupee",
        "Netherlands Antillean Guilder",
        "New Israeli Sheqel",
        "New Manat",
        "New Taiwan Dollar",
        "New Zealand Dollar",
        "Ngultrum\u00a0",
        "North Korean Won",
        "Norwegian Krone",
        "Nuevo Sol",
        "Ouguiya",
        "Pakistan Rupee",
        "Pataca",
        "Pa\u2019anga",
        "Peso Uruguayo",
        "Philippine Peso",
        "Pound Sterling",
        "Pula",
        "Qatari Rial",
        "Quetzal",
        "Rand",
        "Rial Omani",
        "Riel",
        "Rufiyaa",
        "Rupiah",
        "Russian Ruble",
        "Rwanda Franc",
        "Saint Helena Pound",
        "Saudi Riyal",
        "Serbian Dinar",
        "Seychelles Rupee",
        "Singapore Dollar",
        "Solomon Islands Dollar",
        "Som",
        "Somali Shilling",
        "Somoni",
        "South African Rand",
        "Sri Lanka Rupee",
        "Sudanese Pound",
        "Surinam Dollar",
        "Swedish Krona",
        "Swiss Franc",
        "Syrian Pound",
        "Taka",
        "Tala",
        "Tanzanian Shilling",
        "Tenge",
        "Trinidad and Tobago Dollar",
        "Tugrik",
        "Tunisian Dinar",
        "Turkish Lira",
        "UAE Dirham",
        "US Dollar",
        "Uganda Shilling",
        "Unidad de Valor Real",
        "Unidades de fomento\u00a0",
        "Uzbekistan Sum",
        "Vatu",
        "Won",
        "Yemeni Rial",
        "Yen",
        "Yuan Renminbi",
        "Zambian Kwacha",
        "Zimbabwe Dollar",
        "Zloty",
	};
	
	public static HashMap<String,String> currencyCodeToName= new HashMap<String,String>(200);
	static {
		// Runs once when the class loads. If a code appears more than once, put keeps the name
		// from its last occurrence. If currencyNames is shorter than currencyCodes, this throws.
		for(int i=0;i<currencyCodes.length;i++)
			currencyCodeToName.put(currencyCodes[i],currencyNames[i]);
	}


	private TelephonyManager mTelephonyManager;
	/**
	 * Compared with equalsIgnoreCase against the network ISO code, because the case may differ
	 * from Locale.getCountry().
	 */
	private String mLastCountry="";
	private Currency mUserDefaultCurrency=null;
	private Currency mLastFoundGeoCurrency=null;
	private Currency mLastUsedCurrency=null;
	private Context applicationContext;
	
	/**
	 * The single shared instance, created lazily by getCurrencyUtils or reInitialiseCurrencyUtils.
	 */
	private static CurrencyUtils mCurrencyUtils;
	
	private static final String TAG="CurrencyUtils";
	
	private CurrencyUtils(Context context) {
		initiate(context);
	}
	
	/**
	 * The context is used only when the instance is first created, so the argument is ignored on
	 * every later call.
	 */
	public static CurrencyUtils getCurrencyUtils(Context context) {
		if (mCurrencyUtils == null)
		{
			mCurrencyUtils = new CurrencyUtils(context);
		}
		return (mCurrencyUtils);
	}
	
	/**
	 * Unlike getCurrencyUtils, this reloads an existing instance from preferences and the given
	 * context.
	 */
	public static void reInitialiseCurrencyUtils(Context context) {
		if (mCurrencyUtils == null)
		{
			mCurrencyUtils = new CurrencyUtils(context);
		}
		else
		{
			mCurrencyUtils.initiate(context);
		}
	}
	
	/** This currently deals with symbols of the form #CZK|Kc, returning the part between '#' and '|'.
	 * @param symbol
	 * @return the symbol safe for display
	 */
	public static String getSafeSymbol(String symbol) {
		String resultSymbol;
		
		// "#CZK|Kc" gives "CZK". Without a '#', indexOf returns -1, so the slice starts at 0 and
		// "Kc|x" gives "Kc". The symbol must not be null, and a '#' after the '|' makes substring
		// throw.
		if (symbol.contains("|"))
		{
			resultSymbol = symbol.substring(symbol.indexOf('#')+1, symbol.indexOf("|"));
		}
		else
		{
			resultSymbol = symbol;
		}
		return (resultSymbol);
	}
	
	/**
	 * Loads state from the "expenses_config" preferences and fills any missing key from the device
	 * locale. It writes back once if anything was missing.
	 */
	private void initiate(Context context) {
		// Only the application context is kept, so the long-lived singleton holds no Activity.
		applicationContext = context.getApplicationContext();
		mTelephonyManager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
		boolean saveOptions = false;
		
		SharedPreferences prefs = applicationContext.getSharedPreferences("expenses_config",
				Context.MODE_PRIVATE);
		// The default currency is resolved first because the later fallbacks read its code. A
		// stored code that Currency does not recognise throws IllegalArgumentException out of this
		// method.
		if (prefs.contains("userDefaultCurrency"))
		{
			mUserDefaultCurrency = Currency.getInstance(prefs.getString("userDefaultCurrency", "USD"));
		}
		else
		{
			mUserDefaultCurrency = safeGetCurrency(Locale.getDefault());
			saveOptions = true;
		}
		
		if (prefs.contains("lastGeoCurrency"))
		{
			mLastFoundGeoCurrency = Currency.getInstance(prefs.getString("lastGeoCurrency", mUserDefaultCurrency.getCurrencyCode()));
		}
		else
		{
			mLastFoundGeoCurrency = mUserDefaultCurrency;
			saveOptions = true;
		}

		if (prefs.contains("lastUsedCurrency"))
		{
			mLastUsedCurrency = Currency.getInstance(prefs.getString("lastUsedCurrency", mUserDefaultCurrency.getCurrencyCode()));
		}
		else
		{
			// savePreferences never writes "lastUsedCurrency". While that key is missing, it is
			// re-derived from the locale on every start until recordLastUsedCurrency stores it.
			mLastUsedCurrency = safeGetCurrency(Locale.getDefault());
			saveOptions = true;
		}
		// With no stored country, the locale's country becomes the baseline. The first network
		// check then changes currency only if the network country differs.
		mLastCountry = prefs.getString("lastCountry", Locale.getDefault().getCountry());
		// Writes back only when a key was missing, so a normal start does not commit.
		if (saveOptions)
		{
			savePreferences();
		}
	}
	
	/**
	 * A locale with no country, or one Currency cannot map, throws IllegalArgumentException. USD
	 * is returned in that case.
	 */
	private static Currency safeGetCurrency(Locale forLocale) {
		Currency resultCurrency;
		try
		{
			Log.d(TAG,"Looking for currency for locale " + forLocale.toString());
			resultCurrency = Currency.getInstance(forLocale);
		}
		catch (IllegalArgumentException ex)
		{
			Log.e(TAG,"Unable to retrieve country currency for locale: " + forLocale.toString());
			resultCurrency = Currency.getInstance("USD");
		}
		return resultCurrency;
	}
	
	/**
	 * May replace the user default before returning it, if the network country has changed since
	 * the last check.
	 */
	public Currency getDefaultCurrency(Context context) {
		//Before returning the default currency, we must check to see whether the currency has changed
		checkForCurrencyChange(context);
		return (mUserDefaultCurrency);
	}
	
	public Currency getLastGeoCurrency() {
		return (mLastFoundGeoCurrency);
	}
	
	public Currency getLastUsedCurrency() {
		return (mLastUsedCurrency);
	}
	
	/**
	 * Stored with commit(), which writes synchronously before returning.
	 */
	public void recordLastUsedCurrency(Currency usedCurrency) {
		mLastUsedCurrency = usedCurrency;
		
		SharedPreferences prefs = applicationContext.getSharedPreferences("expenses_config",
				Context.MODE_PRIVATE);
		// Now update the last used currency in the prefs.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("lastUsedCurrency", usedCurrency.getCurrencyCode());
		editor.commit();
	}
	
	/**
	 * This choice holds only until updateCountryAndCurrency sees a new network country, which
	 * overwrites it.
	 */
	public void setDefaultCurrency(Currency defaultCurrency) {
		mUserDefaultCurrency = defaultCurrency;
		
		SharedPreferences prefs = applicationContext.getSharedPreferences("expenses_config",
				Context.MODE_PRIVATE);
		// Now update the default currency in the prefs.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("userDefaultCurrency", defaultCurrency.getCurrencyCode());
		editor.commit();
	}
	
	/**
	 * Does nothing when no country is reported (null or empty). An IllegalArgumentException for an
	 * invalid code is ignored, and the country is tried again on the next check.
	 */
	public void checkForCurrencyChange(Context context) {
		String country = mTelephonyManager.getNetworkCountryIso();
		if (country != null && country.length() > 0)
		{
			try
			{
				updateCountryAndCurrency(country, context);
			}
			catch (IllegalArgumentException ex)
			{
				//Do nothing - not critical if invalid code returned.
			}
		}
	}
	
	public void updateCountryAndCurrency(String country, Context context) {
		// Only a change of country triggers a lookup, ignoring case, so "gb" and "GB" count as the
		// same.
		if (country.equalsIgnoreCase(mLastCountry) == false)
		{
			//Using this country, create a locale
			Locale locale = new Locale(Locale.getDefault().getDisplayLanguage(), country);
			Currency newCurrencyForLocale;

			try {
				// Currency.getInstance(Locale) maps by the locale's country.
				newCurrencyForLocale = Currency.getInstance(locale);
			}
			catch (IllegalArgumentException ex)
			{
				Log.e(TAG,"Unable to create Currency for country code: "+country);
				// mLastCountry is left unchanged on failure, so the same country is looked up
				// again on the next check.
				return;
			}
			
			//Now store the new ones in the member variables
			mUserDefaultCurrency = newCurrencyForLocale;
			mLastCountry = country;
			mLastFoundGeoCurrency = newCurrencyForLocale;
			
			savePreferences();
		}
	}
	
	/**
	 * Writes the country, default currency and geo currency together. lastUsedCurrency is stored
	 * only by recordLastUsedCurrency.
	 */
	private void savePreferences() {
		//Update the preferences file with the values
		SharedPreferences prefs = applicationContext.getSharedPreferences("expenses_config",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("lastCountry", mLastCountry);
		editor.putString("userDefaultCurrency", mUserDefaultCurrency.getCurrencyCode());
		editor.putString("lastGeoCurrency", mLastFoundGeoCurrency.getCurrencyCode());
		editor.commit();
	}
}
