/*
 * Gathers what is known about one call: the number in E.164 form, the matching stored customer,
 * the contact id, and call start and end times, which the constructor leaves null. A null or empty
 * number sets only type and leaves the rest at their defaults, with subId at -1.
 */
package com.tormetia.leader.service;

import android.content.Context;
import android.text.TextUtils;

import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.utils.ContactsManager;
import com.tormetia.leader.utils.Utils;

import java.util.Calendar;

public class CallData {
    public String type;
    public String e164;
    public String incomingPhoneNumber;
    public Customer customer;
    public long contactId;
    public int subId = -1;
    public Calendar callStart;
    public Calendar callEnd;
    public boolean isFirstCall = false;
    public boolean isSpam = false;

    public CallData(Context context, int subId, String number, String type) {
        this.type = type;
        if (TextUtils.isEmpty(number)) return;

        this.subId = subId;
        incomingPhoneNumber = number;
        e164 = Utils.formatNumberToE164(context, subId, incomingPhoneNumber);

        customer = DbHelper.getInstance(context).findCustomer("com.tormetia.leader.item/phone", e164);
        // A call counts as first when no customer is stored under this phone number.
        isFirstCall = customer == null;
        contactId = ContactsManager.findContact(context, e164);
    }

}
