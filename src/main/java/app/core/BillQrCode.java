/*
 * Builds the invoice QR payload: six numbered fields (seller, tax number, ISO timestamp, total,
 * VAT, GUID) are each converted to hex and joined, then the hex is Base64-encoded. Amounts are
 * formatted without the flag and have their commas removed. Any failure is logged and yields "".
 */
package app.core;

import app.pos.PosAppHelper;

import arb.mhm.arbstandard.ArbClass;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

public final class BillQrCode extends ArbClass.TFullQR {

    public String buildQrCode() {
        try {
            var dat = "";

            dat += ArbConvert.strToHexBill(1, this.companyName); //seller name
            dat += ArbConvert.strToHexBill(2, this.taxNumber); //VAT number of seller
            dat += ArbConvert.strToHexBill(3, PosAppHelper.toIsoDateTime(this.datetime)); //time stamp of the invoice
            dat += ArbConvert.strToHexBill(4, PosAppHelper.formatPriceWithFlag(this.totalFinal, false).replace(",", "")); //invoice total amount
            dat += ArbConvert.strToHexBill(5, PosAppHelper.formatPriceWithFlag(this.totalVat, false).replace(",", "")); //invoice tax amount
            dat += ArbConvert.strToHexBill(6, this.billGUID.toUpperCase()); //invoice guid code

            var res = ArbConvert.base64Encode_Hex(dat);
            // Line breaks in the encoder output are removed so the result is a single line.
            res = res.trim();
            res = res.replace("\n", "");

            return res;
        } catch (Exception e) {
            ArbGlobal.addError("DB394", e);
            return "";
        }
    }
}
