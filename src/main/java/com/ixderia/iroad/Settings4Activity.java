/*
 * Edits one free-text field of the shared BB setup, chosen by the INDEX extra: 1 for driver info,
 * 2 for car info, with the TITLE extra as the heading. make_data builds a header row and one edit
 * row that holds the stored value, and the adapter turns that row into an EditText with a clear
 * button. Done reads the EditText, rejects text that contains Hangul with a dialog, and otherwise
 * stores the text in the setup before finishing. finish always writes the setup object back to
 * DataManager, whether the screen closes by Done, back, home or play.
 */
package com.ixderia.iroad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixderia.iroad.network.Protocol;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class Settings4Activity extends Activity {
    private Context context;
    private DataManager dataManager = DataManager.getInstance();
    private Button btn_home;
    private Button btn_play;
    private Button btn_settings;
    private Button btn_back;
    /**
     * Setup object read from DataManager in onCreate and handed back in finish; Done changes it in
     * place.
     */
    private Protocol.BBSETUP mbsetup = null;
    private ArrayAdapters.BBListInfo bbListInfo = null;
    private ListView list_view;
    private TextView text_title;
    private TextView btn_done;
    private int g_index;
    private ArrayList<CELL_INFO> fourth;

    /**
     * Rejects a whole inserted chunk when any of its characters is not an ASCII letter or digit:
     * typing "ab1" keeps it, but pasting "a-b" inserts nothing. Returning null keeps the input as
     * is. A deletion passes an empty source, which fails the pattern, but the empty result has the
     * same effect as the deletion.
     */
    protected InputFilter filterAlphaNum = new InputFilter() {

        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            Pattern ps = Pattern.compile("^[a-zA-Z0-9]+$");
            if (!ps.matcher(source).matches()) {
                return "";
            }
            return null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_settings);

        context = this;

        loadResources();
        setListener();

        mbsetup = dataManager.getBBSetup();
        // bbListInfo stays null when no BB list is stored; otherwise it is the entry at the
        // selected index.
        if (dataManager.getBbLists().size() > 0) {
            bbListInfo = (ArrayAdapters.BBListInfo) dataManager.getBbLists().get(dataManager.getSelectBB());
        }


        Intent intent = getIntent();
        String title = intent.getStringExtra("TITLE");

        text_title.setText(title);

        // The default of 0 makes make_data add only the header row.
        g_index = intent.getIntExtra("INDEX", 0);

        make_data(g_index);

        MenuFirstAdapter settingsAdapter = new MenuFirstAdapter(context, R.layout.listview_normal, fourth);
        list_view.setAdapter(settingsAdapter);
    }

    @Override
    public void onBackPressed() {
        if (custom_Dialog != null) {
            custom_Dialog.dismiss();
        }
        finish();
    }

    @Override
    public void finish() {
        if (custom_Dialog != null) {
            custom_Dialog.dismiss();
        }

        // Runs on every exit path, so the setup is stored back even when nothing was edited.
        dataManager.setBBSetup(mbsetup);

        super.finish();
    }

    private void loadResources() {
        btn_home = (Button) findViewById(R.id.btn_home);
        btn_play = (Button) findViewById(R.id.btn_play);
        btn_settings = (Button) findViewById(R.id.btn_settings);
        btn_back = (Button) findViewById(R.id.btn_back);
        list_view = (ListView) findViewById(R.id.settings_list);
        text_title = (TextView) findViewById(R.id.text_title);
        btn_done = (TextView) findViewById(R.id.btn_done);
        btn_done.setVisibility(View.VISIBLE);
    }

    private void setListener() {
        btn_home.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only sets a static flag on SettingsActivity and closes; this class never reads
                // the flag.
                SettingsActivity.isHome = true;
                finish();
            }
        });
        btn_play.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsActivity.isPlay = true;
                finish();
            }
        });
        btn_settings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        btn_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn_done.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit row is the list's second child, after the header row from make_data,
                // and its menu_title view is the EditText set up in getView.
                EditText et = (EditText) list_view.getChildAt(1).findViewById(R.id.menu_title);
                String str_et = et.getText().toString();
                // Matches a Hangul consonant (ㄱ-ㅎ), vowel (ㅏ-ㅣ) or syllable (가-힣) anywhere in the
                // text: "Car01" is stored, while "차01" opens the failure dialog and the screen
                // stays open.
                if (str_et.matches(".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*")) {
                    // 한글이 포함 된 경우 옳지 않음
                    EditInfoFailDialog();
                } else {
                    // g_index picks the field to set; any other index stores nothing but still
                    // finishes.
                    if (g_index == 1) {
                        mbsetup.set_driver_info(et.getText().toString());
                    } else if (g_index == 2) {
                        mbsetup.set_car_info(et.getText().toString());
                    }
                    finish();
                }
            }
        });
        list_view.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CELL_INFO cell_info = (CELL_INFO) parent.getAdapter().getItem(position);
                cell_info.get_cell_index();
            }
        });
    }

    /**
     * Row 0 is a type 0 header. The edit row uses type 8, which getInflaterView maps to
     * listview_edit, and its cell_index matches the INDEX value.
     */
    private void make_data(int index) {
        fourth = new ArrayList<CELL_INFO>();
        fourth.add(new CELL_INFO(-1, "", 0, true));
        if (index == 1) {
            // With no stored value the row's name stays null, so getView shows the placeholder
            // as a hint, not as text that Done would store.
            if (mbsetup.get_driver_info() == null) {
                fourth.add(new CELL_INFO(1, null, 8, true));
            } else {
                fourth.add(new CELL_INFO(1, mbsetup.get_driver_info(), 8, true));
            }
        } else if (index == 2) {
            if (mbsetup.get_car_info() == null) {
                fourth.add(new CELL_INFO(2, null, 8, true));
            } else {
                fourth.add(new CELL_INFO(2, mbsetup.get_car_info(), 8, true));
            }
        }
    }

    /**
     * Held so that back or finish can dismiss an open dialog before the activity closes.
     */
    private Dialog custom_Dialog;

    public void EditInfoFailDialog() {

        if (custom_Dialog != null) {
            custom_Dialog.dismiss();
        }

        // The button callback is empty; the dialog is cancelable, so back can also close it.
        custom_Dialog = new Dialog(context, 1, new Dialog.onClickCustomButton() {

            @Override
            public void onClickButton(int btnIndex) {

            }
        });

        // The title joins the screen heading and the failure title with a space.
        custom_Dialog.setTitle(text_title.getText() + " " + getString(R.string.popup_edit_info_fail_title));
        custom_Dialog.setMsg(getString(R.string.popup_edit_info_fail_msg));
        custom_Dialog.setBtnOk(getString(R.string.popup_btn_ok));
        custom_Dialog.setCancelable(true);
        custom_Dialog.show();

    }

    class MenuFirstAdapter extends ArrayAdapter<CELL_INFO> {

        private ArrayList<CELL_INFO> thisArrayList;
        private Context context;

        public MenuFirstAdapter(Context context,
                                int textViewResourceId, ArrayList<CELL_INFO> objects) {
            super(context, textViewResourceId, objects);
            thisArrayList = objects;
            this.context = context;
        }

        /**
         * Maps types 0 to 8 to layouts, with 3 and 7 sharing listview_normal. A new view is
         * inflated on every call, and an unknown type returns the passed view unchanged.
         */
        private View getInflaterView(View view, int type) {
            View v = view;
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (type == 0) {
                v = vi.inflate(R.layout.listview_header, null);
            } else if (type == 1) {
                v = vi.inflate(R.layout.listview_footer, null);
            } else if (type == 2) {
                v = vi.inflate(R.layout.listview_basic, null);
            } else if (type == 3) {
                v = vi.inflate(R.layout.listview_normal, null);
            } else if (type == 4) {
                v = vi.inflate(R.layout.listview_switch, null);
            } else if (type == 5) {
                v = vi.inflate(R.layout.listview_timepicker, null);
            } else if (type == 6) {
                v = vi.inflate(R.layout.listview_plus_minus, null);
            } else if (type == 7) {
                v = vi.inflate(R.layout.listview_normal, null);
            } else if (type == 8) {
                v = vi.inflate(R.layout.listview_edit, null);
            }
            return v;
        }

        private CELL_INFO thisCell;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // thisCell is an adapter field that each call overwrites.
            thisCell = getItem(position);

            View v = getInflaterView(convertView, thisCell.get_type());

            if (thisCell.get_type() == 0) {
                TextView menu_title;

                menu_title = (TextView) v.findViewById(R.id.menu_title);
                menu_title.setText(thisCell.get_name());

                if (menu_title == null)
                    return v;
            } else {


                // Every type other than 0 takes this path, so its layout must hold an EditText
                // menu_title and a btn_menu_clear; only type 8 is built here.
                final EditText edit_menu_title = (EditText) v.findViewById(R.id.menu_title);
                // Focus and touch focus are enabled so that the field inside the list row can take
                // input.
                edit_menu_title.setFocusableInTouchMode(true);
                edit_menu_title.setClickable(true);
                edit_menu_title.setFocusable(true);

                // All three callbacks are empty; the typed text is read only when Done is pressed.
                edit_menu_title.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                // A null name leaves the field empty and shows a hint, so pressing Done without
                // typing stores an empty string.
                if (thisCell.get_name() == null) {
                    edit_menu_title.setText("");
                    edit_menu_title.setHint(getString(R.string.settings_system_info_edit));
                } else {
                    edit_menu_title.setText(thisCell.get_name());
                }


                Button btn_menu_clear = (Button) v.findViewById(R.id.btn_menu_clear);
                // Clears the text and shows the hint again; the stored setup changes only on Done.
                btn_menu_clear.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        edit_menu_title.setText("");
                        edit_menu_title.setHint(getString(R.string.settings_system_info_edit));
                    }
                });

            }

            return v;
        }
    }

    /**
     * One list row: cell_index, the shown text (null when nothing is stored), the layout type, and
     * a visible flag that is always true here and never read in this file.
     */
    public final static class CELL_INFO {
        private int cell_index;
        private String name;
        private int type;
        private boolean visible;

        CELL_INFO(int cell_index, String name, int type, boolean visible) {
            this.cell_index = cell_index;
            this.name = name;
            this.type = type;
            this.visible = visible;
        }

        public int get_cell_index() {
            return cell_index;
        }

        public String get_name() {
            return name;
        }

        public int get_type() {
            return type;
        }

        public boolean get_visible() {
            return visible;
        }
    }
}
