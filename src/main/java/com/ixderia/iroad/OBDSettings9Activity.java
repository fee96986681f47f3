/*
 * Shows one OBD settings page. A worker thread fetches that page's options over the manager
 * socket, and a main-thread handler turns them into a list of single-choice toggle rows. The save
 * button stores the chosen option and shows a summary of all nine stored settings for
 * confirmation. Confirming starts the same thread again, which now finds a stored value for this
 * page and asks the device for the save outcome. The thread and the UI share obd_list,
 * g_obd_selected and the DataManager singleton, and the thread reports only through loadingHandler
 * by arg1 codes, so initLoading must create the handler before any thread starts.
 */
package com.ixderia.iroad;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

@SuppressWarnings("ALL")
public class OBDSettings9Activity extends Activity {
    /**
     * Singleton shared with the worker thread; it holds the titles, menus and chosen value for
     * every OBD page.
     */
    private DataManager dataManager = DataManager.getInstance();

    private Context context;

    private RelativeLayout btn_view;
    private Button btn_back, btn_settings_prev, btn_settings_next;
    private TextView textview_obd_settings_title;
    private ListView listview_obd_settings;

    /**
     * Options for this page, filled by OBDSettingsThread before it posts LOADING_OBD_END; null
     * until then.
     */
    private String[] obd_list;
    private ArrayList<CELL_INFO> obd_settings_list;

    private Dialog custom_Dialog, custom_loading_Dialog;

    private ArrayAdapters.BBListInfo bblist;

    /**
     * Index into obd_list of the chosen option, or -1 while none is chosen; its list row is this
     * value + 1 because row 0 is the header.
     */
    private int g_obd_selected = -1;

    /**
     * Zero-based page number used in every DataManager and socket call here; the summary covers
     * pages 0 through 8, and the save request goes to page 9.
     */
    private final int OBD_SETTINGS_PAGE_INDEX = 8;
    /**
     * arg1 codes posted by OBDSettingsThread and dispatched in the handler built by initLoading.
     */
    private final int LOADING_OBD_END = 10;
    private final int LOADING_OBD_FAIL_END = 11;
    private final int LOADING_OBD_SAVE_FAIL = 12;
    private final int LOADING_OBD_SAVE_SUCCESS = 13;

    private Handler loadingHandler = null;

    /**
     * One list row: cell_index is the option's position in obd_list, or -1 for header and footer,
     * and type selects the layout in getInflaterView (0 header, 1 footer, 2 detail, 3 toggle).
     */
    public static final class CELL_INFO {
        private int cell_index;
        private String cell_title;
        private String cell_subtitle;
        private int type;

        CELL_INFO(int cell_index, String cell_title, String cell_subtitle, int type) {
            this.cell_index = cell_index;
            this.cell_title = cell_title;
            this.cell_subtitle = cell_subtitle;
            this.type = type;
        }

        public int get_cell_index() { return cell_index; }
        public String get_cell_title() { return cell_title; }
        public String get_cell_subtitle() { return cell_subtitle; }
        public int get_type() { return type; }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_settings_obd);

        context = this;

        // Views must be bound before setListener attaches to them.
        loadResources();
        setListener();

        // The handler has to exist before the thread starts, because the thread drops its result
        // when loadingHandler is null.
        initLoading(getString(R.string.popup_loading));
        OBDSettingsThread obdSettingsThread = new OBDSettingsThread();
        obdSettingsThread.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (custom_loading_Dialog != null) {
            custom_loading_Dialog.dismiss();
        }

        // Pending results are dropped after destroy so they no longer dismiss or open dialogs on
        // this activity. A pause keeps them, so a load or save still running shows its result.
        if (loadingHandler != null) {
            loadingHandler.removeCallbacksAndMessages(null);
            loadingHandler = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (custom_Dialog != null) {
            custom_Dialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    // UI 매핑
    private void loadResources() {
        btn_view = (RelativeLayout) findViewById(R.id.btn_view);
        btn_view.setVisibility(View.VISIBLE);
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_settings_prev = (Button) findViewById(R.id.btn_settings_prev);
        btn_settings_next = (Button) findViewById(R.id.btn_settings_next);
        btn_settings_next.setText(getString(R.string.menu_save));

        textview_obd_settings_title = (TextView) findViewById(R.id.textview_obd_settings_title);
        textview_obd_settings_title.setText(dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX));

        listview_obd_settings = (ListView) findViewById(R.id.listview_obd_settings);
    }

    // 버튼 리스너
    private void setListener() {
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn_settings_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn_settings_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No option is chosen yet: status 1 only closes the dialog, so the user stays on
                // the page to pick one.
                if (g_obd_selected == -1) {
                    // Keeps the text before the last '(' of the page title, e.g. "Title (9)" gives
                    // "Title "; the title must contain '('.
                    String title = dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).substring(0, dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).lastIndexOf("("));
                    String msg = title + " " + getString(R.string.obd_retry_msg);
                    FailDialog(1, title, msg);
                } else {
                    // The choice is stored before confirmation, which makes get_obd_setting for
                    // this page non-null and sends the next OBDSettingsThread run into its save
                    // branch; cancelling the dialog leaves it stored.
                    dataManager.set_obd_setting(OBD_SETTINGS_PAGE_INDEX, obd_list[g_obd_selected]);

                    String msg = "";
                    // Builds one numbered line per page 0..8, e.g. "1. Title : value\n".
                    for (int i = 0; i < OBD_SETTINGS_PAGE_INDEX + 1; i++) {
                        String index = String.valueOf(i + 1);
                        String item_title = dataManager.get_obd_title(i).substring(0, dataManager.get_obd_title(i).lastIndexOf("("));
                        String item_settings = "";
                        // When setting 1 equals "KOBD" and setting 3 equals the gasoline or diesel
                        // string, pages 4 and 5 show only the second ';'-separated field, e.g.
                        // "x;y" shows "y"; in every other case the value is shown whole.
                        if (dataManager.get_obd_setting(1).equalsIgnoreCase("KOBD") && i == 4) {
                            if (!dataManager.get_obd_setting(3).equalsIgnoreCase(getString(R.string.obd_gasoline)) && !dataManager.get_obd_setting(3).equalsIgnoreCase(getString(R.string.obd_diesel))) {
                                item_settings = index + ". " + item_title + " : " + dataManager.get_obd_setting(i) + "\n";
                            } else {
                                item_settings = index + ". " + item_title + " : " + dataManager.get_obd_setting(i).split(";")[1] + "\n";
                            }
                        } else if (dataManager.get_obd_setting(1).equalsIgnoreCase("KOBD") && i == 5) {
                            if (!dataManager.get_obd_setting(3).equalsIgnoreCase(getString(R.string.obd_gasoline)) && !dataManager.get_obd_setting(3).equalsIgnoreCase(getString(R.string.obd_diesel))) {
                                item_settings = index + ". " + item_title + " : " + dataManager.get_obd_setting(i) + "\n";
                            } else {
                                item_settings = index + ". " + item_title + " : " + dataManager.get_obd_setting(i).split(";")[1] + "\n";
                            }
                        } else {
                            item_settings = index + ". " + item_title + " : " + dataManager.get_obd_setting(i) + "\n";
                        }
                        msg += item_settings;
                    }

                    SaveOBDSettingsDialog(msg);
                }
            }
        });

        // Row taps do nothing; selection is made through the toggle in each row.
        listview_obd_settings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }

    /**
     * Shows the blocking loading dialog and replaces loadingHandler. It is called on create and
     * again before the save thread, so each run reports to the handler created just before it.
     */
    private void initLoading(final String msg) {
        LoadingDialog(msg);

        // Created on the main thread, so handleMessage runs there and may touch views and dialogs.
        loadingHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message msg) {
                switch (msg.arg1) {
                    case LOADING_OBD_END:
                        // The thread filled obd_list before sending this message, so it is ready
                        // here.
                        make_data();
                        custom_loading_Dialog.dismiss();
                        break;

                    case LOADING_OBD_FAIL_END:
                        custom_loading_Dialog.dismiss();
                        // Status 0 closes the activity after OK, since the page has nothing to
                        // show.
                        FailDialog(0, getString(R.string.obd_settings), dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).substring(0, dataManager.get_obd_title(OBD_SETTINGS_PAGE_INDEX).lastIndexOf("(")) + getString(R.string.obd_load_fail));
                        break;

                    case LOADING_OBD_SAVE_FAIL:
                        custom_loading_Dialog.dismiss();
                        FailDialog(2, getString(R.string.obd_settings), getString(R.string.obd_settigs_save_fail));
                        break;

                    case LOADING_OBD_SAVE_SUCCESS:
                        // Sets support_obd to 1 on the getBbLists() entry at getSelectBB() before
                        // reporting success.
                        dataManager.getBbLists().get(dataManager.getSelectBB()).setSupport_obd(1);
                        custom_loading_Dialog.dismiss();
                        // Status 3 finishes with result 101 after OK.
                        FailDialog(3, "", getString(R.string.obd_settigs_save_success));
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Rows are the header, one toggle per option in obd_list order, then the footer, so option i
     * sits at row i + 1; with three options the rows are 0..4.
     */
    private void make_data() {
        obd_settings_list = new ArrayList<>();
        obd_settings_list.add(new CELL_INFO(-1, "", "", 0));
        for (int i = 0; i < obd_list.length; i++) {
            obd_settings_list.add(new CELL_INFO(i, obd_list[i], "", 3));
        }
        obd_settings_list.add(new CELL_INFO(-1, "", "", 1));

        // Adapter 적용
        OBDSettingsAdapter obdSettingsAdapter = new OBDSettingsAdapter(context, R.layout.listview_obd_settings_toggle, obd_settings_list);
        listview_obd_settings.setAdapter(obdSettingsAdapter);
    }

    class OBDSettingsAdapter extends ArrayAdapter<CELL_INFO> {
        private ArrayList<CELL_INFO> thisArrayList;
        private CELL_INFO thisCell;
        private Context context;

        public OBDSettingsAdapter(Context context, int textViewResourceId, ArrayList<CELL_INFO> objects) {
            super(context, textViewResourceId, objects);
            thisArrayList = objects;
            this.context = context;
        }

        /**
         * Inflates a new view for types 0 to 3 instead of reusing convertView; only an unknown
         * type returns convertView unchanged. Each checked state therefore comes only from
         * getView.
         */
        private View getInflaterView(View view, int type) {
            View v = view;

            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Header
            if (type == 0) {
                v = vi.inflate(R.layout.listview_obd_header, null);
            }
            // Footer
            else if (type == 1) {
                v = vi.inflate(R.layout.listview_obd_footer, null);
            }
            // Detail
            else if (type == 2) {
                v = vi.inflate(R.layout.listview_obd_settings_detail, null);
            }
            // Toggle
            else if (type == 3) {
                v = vi.inflate(R.layout.listview_obd_settings_toggle, null);
            }

            return v;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View v;
            // thisCell is overwritten on each call; only the current call's value is read.
            thisCell = getItem(position);

            v = getInflaterView(convertView, thisCell.get_type());

            final TextView menu_title = (TextView) v.findViewById(R.id.menu_title);
            menu_title.setText(thisCell.get_cell_title());

            // Detail
            if (thisCell.get_type() == 2) {
                TextView menu_subtitle = (TextView) v.findViewById(R.id.menu_subtitle);
                menu_subtitle.setText(thisCell.get_cell_subtitle());
            }
            // Toggle
            else if (thisCell.get_type() == 3) {
                final ToggleButton menu_toggle = (ToggleButton) v.findViewById(R.id.menu_toggle);

                // A single option is chosen automatically, so saving works without a tap.
                if (obd_list.length == 1) {
                    g_obd_selected = 0;
                    menu_toggle.setChecked(true);
                }

                // The toggle is checked before its listener is attached. The freshly inflated
                // toggle has no listener yet, so these calls do not change g_obd_selected.
                if (position == g_obd_selected + 1) {
                    menu_toggle.setChecked(true);
                }
                menu_toggle.setTag(position);
                // Any change, checking or unchecking, selects this row. For example, unchecking
                // the checked row at position 2 sets g_obd_selected to 1 again, and the redraw
                // shows it checked. notifyDataSetChanged rebuilds all rows, so only the row at
                // g_obd_selected + 1 is set checked.
                menu_toggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        int select_position = (int) buttonView.getTag();
                        g_obd_selected = select_position -1;
                        notifyDataSetChanged();
                    }
                });
            }

            return v;
        }
    }

    /**
     * Serves both loading and saving; the branch depends only on whether a value is stored for
     * this page, not on which caller started the thread.
     */
    class OBDSettingsThread extends Thread {
        @Override
        public void run() {
            if (dataManager.get_obd_setting(OBD_SETTINGS_PAGE_INDEX) == null) {
                // Requests this page's options, keyed by the value chosen on the previous page; a
                // negative result means failure.
                int result = dataManager.getManagerSocket().OBD_get_setting_menu_list(OBD_SETTINGS_PAGE_INDEX, dataManager.get_obd_setting(OBD_SETTINGS_PAGE_INDEX - 1));
                // onDestroy may have released the handler meanwhile
                Handler handler = loadingHandler;
                if (handler == null) {
                    return;
                }
                if (result < 0 ) {
                    Message message = handler.obtainMessage();
                    message.arg1 = LOADING_OBD_FAIL_END;
                    handler.sendMessage(message);
                } else {
                    // obd_list is filled on this thread before the message is sent, so the main
                    // thread reads it only after LOADING_OBD_END.
                    int page_item_count = dataManager.get_obd_menu_count(OBD_SETTINGS_PAGE_INDEX);
                    obd_list = new String[page_item_count];
                    for (int i = 0; i < page_item_count; i++) {
                        obd_list[i] = dataManager.get_obd_menu(OBD_SETTINGS_PAGE_INDEX, i);
                    }

                    Message message = handler.obtainMessage();
                    message.arg1 = LOADING_OBD_END;
                    handler.sendMessage(message);
                }
            } else {
                // Save request: asks for page 9, keyed by the value chosen here. The first menu
                // entry of page 9 is then compared with "SUCCESS" ignoring case, and any other
                // value counts as failure.
                int result = dataManager.getManagerSocket().OBD_get_setting_menu_list(OBD_SETTINGS_PAGE_INDEX + 1, dataManager.get_obd_setting(OBD_SETTINGS_PAGE_INDEX));
                if (result < 0) {
                    // onDestroy may have released the handler meanwhile
                    Handler handler = loadingHandler;
                    if (handler == null) {
                        return;
                    }
                    Message message = handler.obtainMessage();
                    message.arg1 = LOADING_OBD_SAVE_FAIL;
                    handler.sendMessage(message);
                } else {
                    String settings_result = dataManager.get_obd_menu(OBD_SETTINGS_PAGE_INDEX + 1, 0);
                    // The reset count is fetched and stored after any non-negative result, whether
                    // or not the save succeeded.
                    int reset_count = dataManager.getManagerSocket().OBD_get_reset_count();
                    dataManager.setOBDResetCount(reset_count);

                    // The field is read once into a local, so a null written by onDestroy cannot
                    // fall between the check and the send.
                    Handler handler = loadingHandler;
                    if (handler == null) {
                        return;
                    }
                    if (settings_result.equalsIgnoreCase("SUCCESS")) {
                        Message message = handler.obtainMessage();
                        message.arg1 = LOADING_OBD_SAVE_SUCCESS;
                        handler.sendMessage(message);
                    } else {
                        Message message = handler.obtainMessage();
                        message.arg1 = LOADING_OBD_SAVE_FAIL;
                        handler.sendMessage(message);
                    }
                }
            }
        }
    }

    /**
     * Replaces any previous loading dialog so only one is shown. It cannot be cancelled, so it
     * stays until a handler message dismisses it.
     */
    private void LoadingDialog(String msg) {


        if (custom_loading_Dialog != null) {
            custom_loading_Dialog.dismiss();
        }

        custom_loading_Dialog = new Dialog(context, 7, new Dialog.onClickCustomButton() {
            @Override
            public void onClickButton(int btnIndex) {
            }
        });
        custom_loading_Dialog.setMsg(msg);
        custom_loading_Dialog.setCancelable(false);
        custom_loading_Dialog.setProgressBarMax();
        custom_loading_Dialog.setProgressBar(0);
        custom_loading_Dialog.show();
    }

    /**
     * status decides what OK does: 0 finishes, 2 finishes with result 100, 3 finishes with result
     * 101, and 1 only closes the dialog.
     */
    private void FailDialog(final int status, String title, String msg) {


        if (custom_Dialog != null) {
            custom_Dialog.dismiss();
        }

        // Only button index 2 is handled; other indices leave the dialog open.
        custom_Dialog = new Dialog(context, 5, new Dialog.onClickCustomButton() {
            @Override
            public void onClickButton(int btnIndex) {
                switch (btnIndex) {
                    case 2:
                        custom_Dialog.dismiss();

                        if (status == 0) {
                            finish();
                        } else if (status == 2) {
                            setResult(100);
                            finish();
                        } else if (status == 3) {
                            setResult(101);
                            finish();
                        }
                        break;
                }
            }
        });
        custom_Dialog.setTitle(title);
        custom_Dialog.setMsg(msg);
        custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
        custom_Dialog.setCancelable(false);
        custom_Dialog.show();
    }

    /**
     * Confirmation dialog for the summary: index 1 finishes with result 100 without sending
     * anything to the device, and index 2 starts the save thread behind a new loading dialog.
     */
    private void SaveOBDSettingsDialog(String msg) {


        if (custom_Dialog != null) {
            custom_Dialog.dismiss();
        }

        custom_Dialog = new Dialog(context, 6, new Dialog.onClickCustomButton() {
            @Override
            public void onClickButton(int btnIndex) {
                switch (btnIndex) {
                    case 1:
                        custom_Dialog.dismiss();
                        setResult(100);
                        finish();
                        break;

                    case 2:
                        custom_Dialog.dismiss();
                        // initLoading runs before the thread starts, for the same reason as in
                        // onCreate.
                        initLoading(getString(R.string.obd_settigs_save_loading));
                        OBDSettingsThread obdSettingsThread = new OBDSettingsThread();
                        obdSettingsThread.start();
                        break;
                }
            }
        });
        custom_Dialog.setTitle(getString(R.string.obd_settings_check));
        custom_Dialog.setMsg(msg);
        custom_Dialog.setBtnCancel(getString(R.string.obd_settings_retry));
        custom_Dialog.setBtnOk(getString(R.string.obd_settings_save));
        custom_Dialog.setCancelable(false);
        custom_Dialog.show();
    }
}
