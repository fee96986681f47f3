/*
 * Counts down a connection time limit in one-second steps on its own thread and posts
 * Connect_state.CONNECT_TIMEOVER messages to a Handler. doInBackground only starts that thread and
 * returns null at once, so the AsyncTask finishes immediately while the countdown keeps running.
 * timeinit restarts the count and quit stops it.
 */
package com.ixderia.iroad;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

class Limit_timer extends AsyncTask<Void, Void, Integer> {
    private static final String CLASS_NAME = "AsyncTask";

    private volatile int time_count = 0;
    /**
     * The flag is static, so all instances share it: each constructor clears it, and quit() on any
     * instance ends every running countdown.
     */
    private static volatile boolean quit_limit_thread = false;
    private int limit_time = 0;
    private Handler handler = null;

    public Limit_timer(Handler handler, Integer sec) {
        this.handler = handler;
        limit_time = sec;
        quit_limit_thread = false;
    }

    public void timeinit(){
        time_count = 0;
    }

    public void quit(){
        quit_limit_thread = true;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        new Thread() {
            public void run() {
                Message msg;
                try {
                    while (time_count++ < limit_time) {
                        Thread.sleep(1000);

                        // Warns when 10 seconds remain. With limit_time 30 this fires after the
                        // 20th sleep with arg2 set to 10; a limit of 10 or less never triggers it.
                        if((limit_time - time_count ) == 10){
                            if(handler != null){
                                LOGS.d(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] handler exsist");
                                msg = handler.obtainMessage();
                                msg.arg1 = Connect_state.CONNECT_TIMEOVER;
                                msg.arg2 = limit_time - time_count;
                                handler.sendMessage(msg);
                            }
                            else{
                                LOGS.e(CLASS_NAME, "[" + new Throwable().getStackTrace()[0].getLineNumber() + "] handler null");
                            }
                        }

                        // Checked only after a sleep, so quitting can take up to a second and
                        // skips the final message.
                        if(quit_limit_thread)
                            return;
                    }
                    if(handler != null){
                        msg = handler.obtainMessage();
                        msg.arg1 = Connect_state.CONNECT_TIMEOVER;
                        msg.arg2 = 0;
                        handler.sendMessage(msg);
                    }

                }
                catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        }.start();

        return null;
    }

}
