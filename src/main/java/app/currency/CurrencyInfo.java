/*
 * Maps a numeric currency code to fixed English and Arabic wording for a currency and its subunit,
 * together with decimalPlaces and isThreeDecimal. The constructor is the only code: one switch
 * whose every branch, default included, assigns all fifteen public fields, so no field is null
 * after construction. English names come as singular and plural, and each Arabic name comes in
 * singular, dual, plural and accusative forms. Codes with no case fall to default, which describes
 * grams and milligrams rather than a currency.
 */
package app.currency;

public final class CurrencyInfo {
 /**
  * name, namePlural, subunit and subunitPlural are the English strings; name is a spelled-out
  * currency name in every case except code 11.
  */
 public String name;
 /**
  * Codes 1, 7, 8, 10, 11 and 13 set this true; all other cases and default set it false.
  */
 public Boolean isFeminine;
 public String subunit;
 public String namePlural;
 public String subunitPlural;
 public String arabicName;
 public String arabicNameDual;
 public String arabicNamePlural;
 public String arabicNameAccusative;
 public String arabicSubunit;
 public String arabicSubunitDual;
 public String arabicSubunitPlural;
 public String arabicSubunitAccusative;
 /**
  * Literals such as 2 and 3 are constants within byte range, so Java narrows and boxes them to
  * Byte directly.
  */
 public Byte decimalPlaces;
 /**
  * Set per case without reference to decimalPlaces: code 1 has 2 places with this false, code 3
  * has 2 places with this true, and code 4 has 3 places with this true.
  */
 public Boolean isThreeDecimal;

 public CurrencyInfo(int code) {
  // Case labels run 1 to 5 and 7 to 13; codes 6, 0, 14 and any negative value all reach default.
  switch (code) {
   case 1: //Syria
    this.isFeminine = true;
    this.name = "Syrian Pound";
    this.namePlural = "Syrian Pounds";

    this.subunit = "Piaster";
    this.subunitPlural = "Piasteres";

    this.arabicName = "ليرة سورية";
    this.arabicNameDual = "ليرتان سوريتان";
    this.arabicNamePlural = "ليرات سورية";
    // The accusative string is identical to arabicName here, as it is for codes 7, 8, 10 and 11.
    this.arabicNameAccusative = "ليرة سورية";

    this.arabicSubunit = "قرش";
    this.arabicSubunitDual = "قرشان";
    this.arabicSubunitPlural = "قروش";
    // This accusative subunit value is shared unchanged by codes 1, 7, 8 and 13.
    this.arabicSubunitAccusative = "\u0642\u0631\u0634\u0627\u064b";

    this.decimalPlaces = 2;
    this.isThreeDecimal = false;
    break;
   case 2: //UAE
    this.isFeminine = false;
    this.name = "UAE Dirham";
    this.namePlural = "UAE Dirhams";

    this.subunit = "Fils";
    // subunitPlural equals subunit here; the same holds for codes 5 and 9.
    this.subunitPlural = "Fils";

    this.arabicName = "درهم إماراتي";
    this.arabicNameDual = "درهمان إماراتيان";
    this.arabicNamePlural = "دراهم إماراتية";
    this.arabicNameAccusative = "\u062f\u0631\u0647\u0645\u0627\u064b \u0625\u0645\u0627\u0631\u0627\u062a\u064a\u0627\u064b";

    this.arabicSubunit = "فلس";
    this.arabicSubunitDual = "فلسان";
    this.arabicSubunitPlural = "فلوس";
    // Codes 2, 5 and 9 share all four Arabic subunit strings.
    this.arabicSubunitAccusative = "\u0641\u0644\u0633\u0627\u064b";

    this.decimalPlaces = 2;
    this.isThreeDecimal = false;
    break;
   case 3: //KSA
    this.isFeminine = false;
    this.name = "Saudi Riyal";
    this.namePlural = "Saudi Riyals";

    // Codes 3, 4 and 12 share the same English and Arabic subunit strings, and for them
    // arabicSubunitAccusative equals arabicSubunit.
    this.subunit = "Halala";
    this.subunitPlural = "Halalas";

    this.arabicName = "ريال سعودي";
    this.arabicNameDual = "ريالان سعوديان";
    this.arabicNamePlural = "ريالات سعودية";
    this.arabicNameAccusative = "\u0631\u064a\u0627\u0644\u0627\u064b \u0633\u0639\u0648\u062f\u064a\u0627\u064b";

    this.arabicSubunit = "هللة";
    this.arabicSubunitDual = "هللتان";
    this.arabicSubunitPlural = "هللات";
    this.arabicSubunitAccusative = "هللة";

    // Two places together with isThreeDecimal true occurs only for codes 3 and 12.
    this.decimalPlaces = 2;
    this.isThreeDecimal = true;
    break;
   case 4: //Oman
    this.isFeminine = false;
    this.name = "Omani Riyal";
    this.namePlural = "Omani Riyals";

    this.subunit = "Halala";
    this.subunitPlural = "Halalas";

    this.arabicName = "ريال عماني";
    this.arabicNameDual = "ريالان عمانيان";
    this.arabicNamePlural = "ريالات عمانية";
    this.arabicNameAccusative = "\u0631\u064a\u0627\u0644\u0627\u064b \u0639\u0645\u0627\u0646\u064a\u0627\u064b";

    this.arabicSubunit = "هللة";
    this.arabicSubunitDual = "هللتان";
    this.arabicSubunitPlural = "هللات";
    this.arabicSubunitAccusative = "هللة";

    // Codes 4, 5 and 9 are the only ones set to three decimal places; every other case, default
    // included, uses two.
    this.decimalPlaces = 3;
    this.isThreeDecimal = true;
    break;
   case 5: //Jordanian
    this.isFeminine = false;
    this.name = "Jordanian Dinar";
    // namePlural repeats name for codes 5, 8, 9, 10 and 11.
    this.namePlural = "Jordanian Dinar";

    this.subunit = "Fils";
    this.subunitPlural = "Fils";

    this.arabicName = "دينار أردني";
    this.arabicNameDual = "ديناران أردنيان";
    this.arabicNamePlural = "دينارات أردنية";
    this.arabicNameAccusative = "\u062f\u064a\u0646\u0627\u0631\u0627\u064b \u0623\u0631\u062f\u0646\u064a\u0627\u064b";

    this.arabicSubunit = "فلس";
    this.arabicSubunitDual = "فلسان";
    this.arabicSubunitPlural = "فلوس";
    this.arabicSubunitAccusative = "\u0641\u0644\u0633\u0627\u064b";

    this.decimalPlaces = 3;
    this.isThreeDecimal = true;
    break;
   // Codes 1, 7 and 8 differ only in their name strings; isFeminine, every subunit string and both
   // decimal fields are the same.
   case 7: //Lebanon
    this.isFeminine = true;
    this.name = "Lebanese Pound";
    this.namePlural = "Lebanese Pounds";

    this.subunit = "Piaster";
    this.subunitPlural = "Piasteres";

    this.arabicName = "ليرة لبنانية";
    this.arabicNameDual = "ليرتان لبنانيتان";
    this.arabicNamePlural = "ليرات لبنانية";
    this.arabicNameAccusative = "ليرة لبنانية";

    this.arabicSubunit = "قرش";
    this.arabicSubunitDual = "قرشان";
    this.arabicSubunitPlural = "قروش";
    this.arabicSubunitAccusative = "\u0642\u0631\u0634\u0627\u064b";

    this.decimalPlaces = 2;
    this.isThreeDecimal = false;

    break;
   case 8: //Tourkey
    this.isFeminine = true;
    this.name = "Turkish lira";
    this.namePlural = "Turkish lira";

    this.subunit = "Piaster";
    this.subunitPlural = "Piasteres";

    this.arabicName = "ليرة تركية";
    this.arabicNameDual = "ليرتان تركيتان";
    this.arabicNamePlural = "ليرات تركية";
    this.arabicNameAccusative = "ليرة تركية";

    this.arabicSubunit = "قرش";
    this.arabicSubunitDual = "قرشان";
    this.arabicSubunitPlural = "قروش";
    this.arabicSubunitAccusative = "\u0642\u0631\u0634\u0627\u064b";

    this.decimalPlaces = 2;
    this.isThreeDecimal = false;
    break;
   case 9: //Iraqi
    this.isFeminine = false;
    this.name = "Iraqi Dinar";
    this.namePlural = "Iraqi Dinar";

    this.subunit = "Fils";
    this.subunitPlural = "Fils";

    this.arabicName = "دينار عراقي";
    this.arabicNameDual = "ديناران عراقيان";
    this.arabicNamePlural = "دينارات عراقية";
    this.arabicNameAccusative = "\u062f\u064a\u0646\u0627\u0631\u0627\u064b \u0639\u0631\u0627\u0642\u064a\u0627\u064b";

    this.arabicSubunit = "فلس";
    this.arabicSubunitDual = "فلسان";
    this.arabicSubunitPlural = "فلوس";
    this.arabicSubunitAccusative = "\u0641\u0644\u0633\u0627\u064b";

    this.decimalPlaces = 3;
    this.isThreeDecimal = true;
    break;
   case 10: //US Dollar
    this.isFeminine = true;
    this.name = "US Dollar";
    this.namePlural = "US Dollar";

    this.subunit = "Cent";
    this.subunitPlural = "Cents";

    this.arabicName = "دولار أمريكي";
    this.arabicNameDual = "دولاران أمريكي";
    this.arabicNamePlural = "دولارات أمريكي";
    this.arabicNameAccusative = "دولار أمريكي";

    this.arabicSubunit = "سنت";
    this.arabicSubunitDual = "سنتان";
    // arabicSubunitPlural repeats arabicSubunit in this case and in code 11.
    this.arabicSubunitPlural = "سنت";
    this.arabicSubunitAccusative = "\u0633\u0646\u062a\u0627\u064b";

    this.decimalPlaces = 2;
    this.isThreeDecimal = false;
    break;
   case 11: //Euro
    this.isFeminine = true;
    // name and namePlural hold the code EUR rather than a spelled-out name.
    this.name = "EUR";
    this.namePlural = "EUR";

    this.subunit = "Cent";
    this.subunitPlural = "Cents";

    this.arabicName = "يورو";
    this.arabicNameDual = "يوروان";
    this.arabicNamePlural = "يوروات";
    this.arabicNameAccusative = "يورو";

    this.arabicSubunit = "سنت";
    this.arabicSubunitDual = "سنتان";
    this.arabicSubunitPlural = "سنت";
    this.arabicSubunitAccusative = "\u0633\u0646\u062a\u0627\u064b";

    this.decimalPlaces = 2;
    this.isThreeDecimal = false;
    break;
   case 12: //Yemen
    this.isFeminine = false;
    this.name = "Yemeni Riyal";
    this.namePlural = "Yemeni Riyals";

    this.subunit = "Halala";
    this.subunitPlural = "Halalas";

    this.arabicName = "ريال يمني";
    this.arabicNameDual = "ريالان يمنيان";
    this.arabicNamePlural = "ريالات يمنية";
    this.arabicNameAccusative = "\u0631\u064a\u0627\u0644\u0627\u064b \u064a\u0645\u0646\u064a\u0627\u064b";

    this.arabicSubunit = "هللة";
    this.arabicSubunitDual = "هللتان";
    this.arabicSubunitPlural = "هللات";
    this.arabicSubunitAccusative = "هللة";

    this.decimalPlaces = 2;
    this.isThreeDecimal = true;
    break;
   case 13: //Egypt
    this.isFeminine = true;
    this.name = "Egypt Pound";
    this.namePlural = "Egypt Pounds";

    this.subunit = "Piaster";
    this.subunitPlural = "Piasteres";

    this.arabicName = "جنيه مصري";
    this.arabicNameDual = "إثنان جنيه مصري";
    this.arabicNamePlural = "جنيه مصري";
    this.arabicNameAccusative = "\u062c\u0646\u064a\u0647\u0627\u064b \u0645\u0635\u0631\u064a\u0627\u064b";

    this.arabicSubunit = "قرش";
    this.arabicSubunitDual = "قرشان";
    this.arabicSubunitPlural = "قروش";
    this.arabicSubunitAccusative = "\u0642\u0631\u0634\u0627\u064b";

    this.decimalPlaces = 2;
    this.isThreeDecimal = false;
    break;
   default:
    //Grams
    this.isFeminine = false;
    // An unmatched code yields this weight unit with two decimal places and no other signal, so a
    // caller can tell an unknown code apart only by comparing the strings.
    this.name = "Gram";
    this.namePlural = "Grams";

    this.subunit = "Milligram";
    this.subunitPlural = "Milligrams";

    this.arabicName = "جرام";
    this.arabicNameDual = "\u062c\u0631\u0627\u0645\u0627\u0646";
    this.arabicNamePlural = "جرامات";
    this.arabicNameAccusative = "\u062c\u0631\u0627\u0645\u0627\u064b";

    this.arabicSubunit = "ملجرام";
    this.arabicSubunitDual = "\u0645\u0644\u062c\u0631\u0627\u0645\u0627\u0646";
    this.arabicSubunitPlural = "ملجرامات";
    this.arabicSubunitAccusative = "\u0645\u0644\u062c\u0631\u0627\u0645\u0627\u064b";

    this.decimalPlaces = 2;
    this.isThreeDecimal = false;
    break;
  }
 }
}
