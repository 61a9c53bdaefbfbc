/*
 * Support screen that closes on a tap outside. It has a close button, a charge button that starts
 * an activity by class name in this package, and a grid built from an embedded JSON list. Each
 * JSON object becomes a two-string array of its bg_id and content, in that order, which is passed
 * to MyGridViewAdapter. A grid tap at position 0 or 1 opens WXewmActivity or QActivity.
 */
package com.org.suspension.zk.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 客服一级界面（整个界面都是）
 *
 */
public class KefuActivity extends Activity {

    private TextView cancelView;//关闭窗口
    private TextView chargeView;
    /**
     * Two entries. Each object needs both the bg_id and content keys, or getString throws and
     * parsing stops at that entry.
     */
    private String kefuJson="[{\"bg_id\":\"ll_kefu_wxbg\",\"content\":\"VIP客服\"},{\"bg_id\":\"ll_kefu_qqbg\",\"content\":\"客服\"}]";
    private GridView gridView=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(JXResUtils.getLayoutId("ll_ball_kefu"));
        setFinishOnTouchOutside(true);//点击外部关闭

        // 布局初始化
        cancelView = findViewById(JXResUtils.getId("lay_kefu_cancle"));
        cancelView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                KefuActivity.this.finish();
            }
        });
        chargeView=findViewById(JXResUtils.getId("lay_charge"));
        chargeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClassName(getPackageName(),
                        "com.ll.xf.WebActivity"
                );
                // NEW_TASK makes the started activity open in a separate task from this
                // dialog-style screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        gridView = findViewById(JXResUtils.getId("lay_kefu_gv"));
        ArrayList<String[]> kefuList=new ArrayList<>();
        // If the JSON fails, the list keeps only the entries parsed before the error, and the grid
        // shows fewer items.
        try {
            JSONArray kefuArray=new JSONArray(kefuJson);
            for(int i=0;i<kefuArray.length();i++){
                kefuList.add(new String[]{kefuArray.getJSONObject(i).getString("bg_id"),
                        kefuArray.getJSONObject(i).getString("content")});
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MyGridViewAdapter adapter = new MyGridViewAdapter(KefuActivity.this, kefuList);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Positions are tied to the order in kefuJson. Reordering the JSON changes
                // which screen each item opens.
                switch (position) {
                    case 0:
                        //跳转微信二维码页面
                        Intent wxIntent = new Intent(KefuActivity.this, WXewmActivity.class);
                        startActivity(wxIntent);

                        break;
                    case 1:
                        //跳转qq二维码界面
                        Intent qqIntent = new Intent(KefuActivity.this, QActivity.class);
                        startActivity(qqIntent);
                        break;
                    // Positions beyond 1 do nothing, so a longer JSON list would add grid items
                    // that cannot be opened.
                    default:
                        break;
                }
            }
        });


    }


}
