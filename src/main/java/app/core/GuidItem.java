package app.core;

import android.graphics.Bitmap;

/**
 * One row of a search or record list (DbRowAdapter and its family, SearchListAdapter2,
 * SearchEditText's current record): the record's id, GUID, code and name, the optional columns
 * the query returns (Hold1..Hold6, notes, price, quantity, unit, date, time, colour, image), and
 * the fields the list's callbacks read.
 */
public final class GuidItem {
    public int id = 0;
    public String guid = "00000000-0000-0000-0000-000000000000";
    public String code = "";
    public String name = "";
    public String latinName = "";
    public String title = "";
    public String text = "";
    public String notes = "";
    public String notes2 = "";
    public String hold1 = "";
    public String hold2 = "";
    public String hold3 = "";
    public String hold4 = "";
    public String hold5 = "";
    public String hold6 = "";
    public String addition1 = "";
    public String addition2 = "";
    public String addition3 = "";
    public String extra0Guid = "00000000-0000-0000-0000-000000000000";
    public String extra1Guid = "00000000-0000-0000-0000-000000000000";
    public String extra2Guid = "00000000-0000-0000-0000-000000000000";
    public String parentGuid = "00000000-0000-0000-0000-000000000000";
    public String accountGuid = "00000000-0000-0000-0000-000000000000";
    public String priceText = "";
    public String qtyText = "";
    public String fact = "";
    public String factText = "";
    public String unityId = "";
    public String unityIdText = "";
    public String unityName = "";
    public String dateText = "";
    public String timeText = "";
    public int number = 0;
    public String date = "";
    public String time = "";
    public String address = "";
    public String phone = "";
    public String posX = "";
    public String posY = "";
    public String price = "";
    public String amount = "";
    public String deliveryIndex = "";
    public int state = 0;
    public int color = 0;
    public Bitmap bitmap = null;

    public final void setValues(int id, String code, String name, String guid) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.guid = guid;
    }
}
