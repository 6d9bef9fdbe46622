/*
 * Lets the user edit a nickname and hand it back to the screen that opened this one. The starting
 * text comes from the "content" extra. A text watcher, plus one check run once after it is
 * attached, restyles the commit button and registers its click action through clickDelay. With
 * text of two or more characters, the click returns the text as the "content" extra with RESULT_OK
 * and closes the screen; shorter text greys the button and gives it an empty action.
 */
package com.lanlevan.auctionapp.activity.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.view.clickDelay

import kotlinx.android.synthetic.main.activity_set_name.*

class SetNameActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_name)
        clickDelay(iv_back_title) { finish() }

        tv_title_title.text="修改昵称"

        // A missing extra becomes an empty string, so the field starts empty and the check below
        // greys the button.
        findViewById<EditText>(R.id.etContent).setText(intent.getStringExtra("content")?:"")

        findViewById<EditText>(R.id.etContent).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
            }

            // Runs after every edit and reads the text back from the field rather than from the
            // Editable argument. For example, "a" greys the button, while "ab" makes it active
            // with a click that returns "ab".
            override fun afterTextChanged(p0: Editable?) {
                val newNickName = findViewById<EditText>(R.id.etContent).text.toString()
                if (newNickName.isNotEmpty()&&newNickName.length>=2){
                    tvCommit.setBackgroundResource(R.drawable.share_soliddda76b_round5)
                    tvCommit.setTextColor(resources.getColor(R.color.white))

                    clickDelay(tvCommit) {
                        setResult(Activity.RESULT_OK,Intent().putExtra("content",newNickName))
                        finish()
                    }
                }else{
                    tvCommit.setBackgroundResource(R.drawable.share_solid5e5e5e_round5)
                    tvCommit.setTextColor(resources.getColor(R.color.color_999))

                    // Nickname too short: commit does nothing
                    clickDelay(tvCommit) {
                    }
                }
            }


        })

        // The text from the extra was set before the watcher was attached, so the watcher never
        // saw it. This repeats the same check once to style the button for the starting text.
        val newNickName = findViewById<EditText>(R.id.etContent).text.toString()
        if (newNickName.isNotEmpty()&&newNickName.length>=2){
            tvCommit.setBackgroundResource(R.drawable.share_soliddda76b_round5)
            tvCommit.setTextColor(resources.getColor(R.color.white))

            clickDelay(tvCommit) {
                setResult(Activity.RESULT_OK,Intent().putExtra("content",newNickName))
                finish()
            }
        }else{
            tvCommit.setBackgroundResource(R.drawable.share_solid5e5e5e_round5)
            tvCommit.setTextColor(resources.getColor(R.color.color_999))

            clickDelay(tvCommit) {
            }
        }

    }

}
