/*
 * Shows the top-winners table and the current user's best result. onCreateView subscribes to the
 * shared network manager and queues one top-results request, which carries the current user's UUID
 * when someone is logged in. On success, the response replaces the stored top winners in SQL, and
 * updateResults rebuilds both tables from the database on the UI thread. On failure, a toast shows
 * the error. The queue callbacks open and close a progress dialog, and onStop unsubscribes and
 * closes it.
 */
package com.pridaren.figuremania.ui;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.pridaren.figuremania.ApplicationContext;
import com.pridaren.figuremania.R;
import com.pridaren.figuremania.net.MessageBuilder;
import com.pridaren.figuremania.net.NetworkListener;
import com.pridaren.figuremania.net.NetworkManager;
import com.pridaren.figuremania.net.NetworkMessage;
import com.pridaren.figuremania.net.NetworkResponse;
import com.pridaren.figuremania.net.models.AuthFailure;
import com.pridaren.figuremania.net.models.TopWinnerResponse;
import com.pridaren.figuremania.sql.models.TopWinner;
import com.pridaren.figuremania.sql.models.User;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class WinnersFragment extends SherlockFragment implements NetworkListener {

    /**
     * Row containers from the layout. pushStats appends one horizontal row per TopWinner to them.
     */
    private LinearLayout scoresTable;
    private LinearLayout personalBestTable;
    /**
     * Created in queueStart, then dismissed in queueFinish, queueFailed and onStop.
     */
    private ProgressDialog dialog;
    private ViewGroup mGroupRoot;
    /**
     * The request built in onCreateView. The callbacks compare each message against it, so results
     * for other messages on the shared manager are ignored.
     */
    private NetworkMessage resultMessage;
    private ApplicationContext appContext;
    /**
     * Created in onStart. pushStats needs it to format each row's time.
     */
    private SimpleDateFormat dateFormat;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the root's layout_* attributes from the XML
        // are not resolved against the container.
        mGroupRoot = (ViewGroup) inflater.inflate(
                R.layout.fragment_winners, null);
        scoresTable = (LinearLayout) mGroupRoot.findViewById(R.id.scoresTable);
        personalBestTable = (LinearLayout) mGroupRoot.findViewById(R.id.personalBestTable);
        appContext = ApplicationContext.getInstance(getActivity());
        NetworkManager networkManager = appContext.getNetworkManager();
        // The fragment subscribes before queuing the message, so it is already listening when that
        // message's callbacks arrive.
        networkManager.subscribe(this);
        User currentUser = appContext.getCurrentUser();
        // The UUID stays null when nobody is logged in. UUID.fromString throws
        // IllegalArgumentException if the stored uid is not in UUID text form.
        UUID currentUserUUID = null;
        if(currentUser != null) {
            currentUserUUID = UUID.fromString(currentUser.getUid());
        }
        resultMessage = MessageBuilder.getInstance().buildTopResultsMessage(currentUserUUID);
        networkManager.putMessage(resultMessage);
        networkManager.releaseQueue(false);
        return mGroupRoot;
    }

    public void updateResults() {
        // All view changes are posted to the UI thread, because Android views may only be touched
        // from it.
        getActivity().runOnUiThread(new Runnable() {@Override
            public void run() {
                // Both tables are read back from SQL, so they show exactly what requestSuccess
                // stored.
                ArrayList<TopWinner> winners = getTopTableData();
                pushStats(scoresTable, winners);
                TopWinner userBest = getUserBest();
                if(userBest != null) {
                    // A one-element list makes pushStats give this row the menu_active background.
                    ArrayList<TopWinner> tempList = new ArrayList<TopWinner>();  
                    tempList.add(userBest);
                    pushStats(personalBestTable, tempList);
                    mGroupRoot.findViewById(R.id.win_your_best).setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE hides the label but keeps its space in the layout.
                    mGroupRoot.findViewById(R.id.win_your_best).setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public void onStart() {
        dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm");
        super.onStart();
    }

    @Override
    public void onStop() {
        // Unsubscribing first stops further callbacks from touching this fragment after it stops.
        appContext.getNetworkManager().unsubscribe(this);
        dialog.dismiss();
        super.onStop();
    }

    private void pushStats(LinearLayout table, List<TopWinner> data) {
        for(TopWinner row : data) {
            LinearLayout tRow = new LinearLayout(mGroupRoot.getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tRow.setOrientation(LinearLayout.HORIZONTAL);
            tRow.setBackgroundResource(R.drawable.menu_middle);
            // Rows start as menu_middle. A lone row gets menu_active, and the last of several gets
            // menu_bottom. For three rows, indexes 0 and 1 stay middle and index 2 becomes bottom.
            if(data.size() == 1) {
                tRow.setBackgroundResource(R.drawable.menu_active);
            } else {
                if(data.indexOf(row) == data.size() - 1) {
                    tRow.setBackgroundResource(R.drawable.menu_bottom);
                }
            }
            // Each cell has width 0 with a weight, so the row's width is split 30/30/40 across
            // name, steps and date.
            pushTextCell(tRow, row.getUsername(), 0.3f);
            pushTextCell(tRow, String.valueOf(row.getSteps()), 0.3f);
            Calendar cal = Calendar.getInstance();
            // getTime is in milliseconds here, because requestSuccess converts the server's
            // seconds before storing.
            cal.setTimeInMillis(row.getTime());
            pushTextCell(tRow, dateFormat.format(cal.getTime()), 0.4f);
            table.addView(tRow, layoutParams);
        }
    }

    private void pushTextCell(LinearLayout row, String text, float weight) {
        LinearLayout cellWrapper = new LinearLayout(mGroupRoot.getContext());
        cellWrapper.setGravity(Gravity.CENTER_HORIZONTAL);
        cellWrapper.addView(getTextCell(text), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        row.addView(cellWrapper, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, weight));
    }

    private TextView getTextCell(String cellText) {
        TextView cellTextView = new TextView(mGroupRoot.getContext());
        cellTextView.setText(cellText);
        return cellTextView;
    }

    private ArrayList<TopWinner> getTopTableData() {
        Cursor topWinners = ApplicationContext.getInstance(getActivity()).getSqlHelper().getTopWinnersCursor();
        ArrayList<TopWinner> winners = new ArrayList<TopWinner>();
        // Columns are looked up by name for each row. An empty cursor yields an empty list, and
        // pushStats then adds nothing. The cursor is closed once all rows are copied.
        while(topWinners.moveToNext()) {
            String uuid = topWinners.getString(topWinners.getColumnIndex("uid"));
            String username = topWinners.getString(topWinners.getColumnIndex("username"));
            int steps = topWinners.getInt(topWinners.getColumnIndex("steps"));
            long time = topWinners.getLong(topWinners.getColumnIndex("time"));
            winners.add(new TopWinner(uuid, username, steps, time));
        }
        topWinners.close();
        return winners;
    }

    private TopWinner getUserBest() {
        User currentUser = appContext.getCurrentUser();
        TopWinner userBest = null;
        if(currentUser != null) {
            // With no current user the result is null, so updateResults hides the "your best"
            // label. The SQL helper may also return null, which has the same effect.
            userBest = appContext.getSqlHelper().getUserBest(currentUser.getUid());
        }
        return userBest;
    }

    @SuppressWarnings("serial")
    @Override
    public void requestSuccess(NetworkMessage message, NetworkResponse response) {
        // A null response or another message's success is ignored.
        if(response != null && message.equals(resultMessage)) {
            String responseData = response.getResponseBody();
            Gson gson = MessageBuilder.getInstance().getGson();
            // Stored rows are replaced, not merged: the table is emptied and then refilled with
            // each entry of this response.
            appContext.getSqlHelper().clearTopWinners();
            // The anonymous TypeToken subclass keeps the generic List<TopWinnerResponse> type that
            // erasure would otherwise lose, so Gson builds TopWinnerResponse elements.
            Type listType = new TypeToken<List<TopWinnerResponse>>(){}.getType();  
            for(TopWinnerResponse topWinnerResponse : (List<TopWinnerResponse>)gson.fromJson(responseData, listType)) {
                String uuid = topWinnerResponse.getUuid();
                String username = topWinnerResponse.getU();
                int steps = topWinnerResponse.getS();
                // Seconds to the milliseconds that setTimeInMillis expects.
                long time = topWinnerResponse.getT() * 1000;
                TopWinner winner = new TopWinner(uuid, username, steps, time);
                appContext.getSqlHelper().addTopWinner(winner);
            }
            // The tables are redrawn once, after every winner has been inserted.
            updateResults();
        }
    }

    @Override
    public void requestFail(NetworkMessage message, NetworkResponse response) {
        // With no response or an empty body, the generic network error is shown. Any other body is
        // parsed as an AuthFailure and its error text is shown; a body that is not JSON or has no
        // error text gets the generic error too.
        String responseData = "";
        if(response != null) {
            responseData = response.getResponseBody();
        }
        if(message.equals(resultMessage)) {
            // A final copy is needed so the anonymous Runnable can read the body.
            final String responseText = responseData;
            getActivity().runOnUiThread(new Runnable() {public void run() {
                if(responseText.equals("")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_LONG).show();
                } else {
                    Gson gson = MessageBuilder.getInstance().getGson();
                    AuthFailure authFailure = null;
                    try {
                        authFailure = gson.fromJson(responseText, AuthFailure.class);
                    } catch (JsonParseException e) {
                    }
                    Toast.makeText(getActivity(), authFailure != null && authFailure.getError() != null ? authFailure.getError()
                            : getActivity().getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }
            }});
        }
    }

    @Override
    public void requestProgress(NetworkMessage message) {
    }

    @Override
    public void requestStart(NetworkMessage message) {
    }

    @Override
    public void queueStart() {
        // The dialog is shown when the network queue starts processing.
        dialog = ProgressDialog.show(getActivity(), "Loading", "Please wait...");
    }

    @Override
    public void queueFinish() {
        dialog.dismiss();
    }

    @Override
    public void queueFailed() {
        // The dialog is dismissed straight away, and the toast is posted to the UI thread.
        dialog.dismiss();
        getActivity().runOnUiThread(new Runnable() {public void run() {
            Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_LONG).show();
        }});
    }
}
