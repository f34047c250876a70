/*
 * Shows one legal text chosen by an Intent extra. The companion's start helpers put one of two
 * type constants into EXTRA_AGREEMENT_TYPE. onCreate maps that value to a title resource and an
 * HTML body resource.
 */
package com.example.danmaku.app.ui.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.widget.ImageView
import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.ui.BaseActivity

/**
 * 协议详情页，通过 Intent Extra [EXTRA_AGREEMENT_TYPE] 区分展示服务协议或使用条款。
 */
class AgreementDetailActivity : BaseActivity() {

    companion object {
        const val EXTRA_AGREEMENT_TYPE = "agreement_type"
        const val TYPE_SERVICE_AGREEMENT = "service_agreement"
        const val TYPE_TERMS_OF_USE = "terms_of_use"

        fun startServiceAgreement(context: Context) {
            context.startActivity(Intent(context, AgreementDetailActivity::class.java).apply {
                putExtra(EXTRA_AGREEMENT_TYPE, TYPE_SERVICE_AGREEMENT)
            })
        }

        fun startTermsOfUse(context: Context) {
            context.startActivity(Intent(context, AgreementDetailActivity::class.java).apply {
                putExtra(EXTRA_AGREEMENT_TYPE, TYPE_TERMS_OF_USE)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_user_agreement)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        // A missing extra falls back to the service agreement type. Any value other than
        // TYPE_TERMS_OF_USE also lands in the else branch, which shows the pay_agreement strings.
        val (titleRes, contentRes) = when (
            intent.getStringExtra(EXTRA_AGREEMENT_TYPE) ?: TYPE_SERVICE_AGREEMENT
        ) {
            TYPE_TERMS_OF_USE -> R.string.terms_of_use_title to R.string.terms_of_use_content
            else -> R.string.pay_agreement_title to R.string.pay_agreement_content
        }

        findViewById<TextView>(R.id.tv_title).text = getString(titleRes)
        // The content resource holds HTML markup, and fromHtml turns it into styled text.
        // FROM_HTML_MODE_COMPACT requires API level 24 or higher.
        findViewById<TextView>(R.id.tv_user_agreement).text =
            Html.fromHtml(getString(contentRes), Html.FROM_HTML_MODE_COMPACT)
    }
}
