/*
 * Lets the user edit a personal signature and hands the result back to the calling screen. The
 * text is prefilled from the "content" extra. After each edit, a TextWatcher refreshes a length
 * counter shown against 15 and restyles the commit button. The same refresh runs once at the end
 * of onCreate for the prefilled text. Committing non-empty text returns RESULT_OK with it under
 * "content" and closes the screen; with empty text, commit does nothing.
 */
package com.lanlevan.auctionapp.activity.user

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.lanlevan.auctionapp.R
import com.lanlevan.auctionapp.base.BaseActivity
import com.lanlevan.auctionapp.view.clickDelay

/**
 * 修改个性签名
 */
class SetQianMingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_qian_ming)

        findViewById<LinearLayout>(R.id.iv_back_title).clickDelay {
            finish()
        }

        findViewById<TextView>(R.id.tv_title_title).text = "个性签名"
        // A missing extra gives an empty field. This prefill happens before the watcher is
        // attached, so it does not trigger the refresh below.
        findViewById<EditText>(R.id.etContent).setText(intent.getStringExtra("content") ?: "")

        findViewById<EditText>(R.id.etContent).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                val content = findViewById<EditText>(R.id.etContent).text.toString()
                // Counter shows the current length over 15, e.g. "abc" gives "3/15".
                findViewById<TextView>(R.id.tvNumber).text = "${content.length}/15"

                if (content.isNotEmpty()) {
                    findViewById<TextView>(R.id.tvCommit).setBackgroundResource(R.drawable.share_soliddda76b_round5)
                    findViewById<TextView>(R.id.tvCommit).setTextColor(resources.getColor(R.color.white))
                    // The handler captures this edit's content, so the returned text is the
                    // snapshot taken when the handler was set.
                    findViewById<TextView>(R.id.tvCommit).clickDelay {
                        setResult(RESULT_OK, Intent().putExtra("content", content))
                        finish()
                    }
                } else {
                    findViewById<TextView>(R.id.tvCommit).setBackgroundResource(R.drawable.share_solid5e5e5e_round5)
                    findViewById<TextView>(R.id.tvCommit).setTextColor(resources.getColor(R.color.color_999))
                    // Empty text gets a no-op handler, so tapping commit returns nothing.
                    findViewById<TextView>(R.id.tvCommit).clickDelay {

                    }
                }
            }

        })

        // Repeats the watcher's refresh for the prefilled text, since setText ran before the
        // watcher existed. Without it, the counter and button would not match the prefill until
        // the first edit.
        val content = findViewById<EditText>(R.id.etContent).text.toString()
        findViewById<TextView>(R.id.tvNumber).text = "${content.length}/15"

        if (content.isNotEmpty()) {
            findViewById<TextView>(R.id.tvCommit).setBackgroundResource(R.drawable.share_soliddda76b_round5)
            findViewById<TextView>(R.id.tvCommit).setTextColor(resources.getColor(R.color.white))
            findViewById<TextView>(R.id.tvCommit).clickDelay {
                setResult(RESULT_OK, Intent().putExtra("content", content))
                finish()
            }
        } else {
            findViewById<TextView>(R.id.tvCommit).setBackgroundResource(R.drawable.share_solid5e5e5e_round5)
            findViewById<TextView>(R.id.tvCommit).setTextColor(resources.getColor(R.color.color_999))
            findViewById<TextView>(R.id.tvCommit).clickDelay {

            }
        }
    }
}
