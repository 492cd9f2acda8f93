/*
 * Handles the answer to a ticket-number request for one order. On success it reads "ticket" from
 * the JSON response; a positive value is written to that order's row and reported to the listener
 * with the order id. A server error, a missing ticket and a transport failure each go to the
 * listener's onError.
 */
package ua.com.telvolio.steeltpv;

import android.util.Log;

import org.json.JSONObject;

class GetTicketSendListener extends Api.OnSendDataFinish {
    final DB.OnMakeNewTicketIdListener onMakeNewTicketIdListener;
    final private DB owner;
    final private long orderId;

    GetTicketSendListener(DB owner, DB.OnMakeNewTicketIdListener onMakeNewTicketIdListener, long orderId) {
        this.owner = owner;
        this.onMakeNewTicketIdListener = onMakeNewTicketIdListener;
        this.orderId = orderId;
    }

    @Override
    public void prepareSend() {
        super.prepareSend();
    }

    @Override
    void onSuccess(Api.Response response) {
        Log.d("dLog-GCDB", "getTicket onSuccess");
        JSONObject object = response.getJSON();
        // A missing "ticket" key gives 0, which counts as no ticket.
        int newTicketId = object.optInt("ticket", 0);
        // A reported server error wins even when a ticket number is also present.
        if (response.hasError()) {
            Log.d("dLog-GCDB", "getTicket error " + response.getError());
            onMakeNewTicketIdListener.onError(response.getError());
        } else if (newTicketId > 0) {
            Log.d("dLog-GCDB", "getTicket newTicketId = " + newTicketId);
            owner.db.execSQL("UPDATE `orders` SET `orders_ticket` = " + newTicketId + " WHERE `_id` = " + orderId);
            onMakeNewTicketIdListener.onMakeNewTicketId(orderId, newTicketId);
        } else {
            Log.d("dLog-GCDB", "getTicket no ticket");
            // No ticket and no error passes an empty message to the listener.
            onMakeNewTicketIdListener.onError("");
        }
    }

    @Override
    public void onError(int responseCode, String errorDescription) {
        super.onError(responseCode, errorDescription);
        Log.d("dLog-GCDB", "getTicket onError " + errorDescription);
        // Any transport failure is reported as the check-internet message, not as the raw error
        // description.
        onMakeNewTicketIdListener.onError(owner.con.getString(R.string.error_check_internet_connection));
    }

    @Override
    public void complete() {
        super.complete();
    }
}
