/*
 * Shows a consent panel whose body text holds two tappable policy links, with OK and cancel
 * buttons that report the user's choice. initView inflates the layout and looks up the views; only
 * the two- and three-argument constructors call it. setPolicyUrl stores the two URLs and the link
 * callback, then builds the body with initProtocol. initProtocol wraps each bracketed title in a
 * CustomHyperText span that carries its own URL. Tapping a link passes that URL to the callback,
 * and tapping a button passes true or false to onBtnClick.
 */
package com.wellavia.common.policy

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.wellavia.common.R

class UserAgreeView : RelativeLayout {
    constructor(context: Context?) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView(context)
    }

    private var showUrlContent: ((url: String) -> Unit)? = null
    private var servicePolicyUrl: String? = null
    private var privatePolicyUrl: String? = null

    //传入 服务条款 Url 和 隐私协议 Url
    fun setPolicyUrl(
        servicePolicyUrl: String,
        privatePolicyUrl: String,
        showUrlContent: ((url: String) -> Unit)
    ) {
        this.servicePolicyUrl = servicePolicyUrl
        this.privatePolicyUrl = privatePolicyUrl
        this.showUrlContent = showUrlContent
        // The spans capture the URLs and the callback as they are at this moment, so this call
        // only has an effect after inflation, and each later call rebuilds the whole text.
        tvContent?.text = initProtocol(context)
        // Without LinkMovementMethod the TextView does not route touches to ClickableSpan.onClick,
        // so the links would be drawn but would not respond.
        tvContent?.movementMethod = LinkMovementMethod.getInstance()
    }

    private var tvContent: TextView? = null
    private var btOk: TextView? = null
    private var btCancel: TextView? = null
    private var tvTitle: TextView? = null
    private fun initView(context: Context) {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.common_layout_user_agree, this, true)


        tvContent = view.findViewById<TextView>(R.id.tv_content)


        btOk = view.findViewById(R.id.bt_ok)
        // onBtnClick is read at click time, so it can be assigned after inflation; while it is
        // null a tap does nothing.
        btOk?.setOnClickListener { onBtnClick?.invoke(true) }
        btCancel = view.findViewById(R.id.bt_cancel)
        btCancel?.setOnClickListener { onBtnClick?.invoke(false) }
        tvTitle = view.findViewById<TextView>(R.id.tv_title)
    }

    var onBtnClick: ((Boolean) -> Unit)? = null

    private fun initProtocol(context: Context): SpannableString {
        val content =
            "1、您在使用我们的产品服务时，将会提供与其功能相关的个人信息（可能涉及账号、位置等信息）。" +
                    "2、您可以对上述信息进行更正、访问、删除等。" +
                    "3、未经您的再次同意，我们不会将上述信息用于您未授权的其他用途或目的。" +
                    "请注意：点击同意即表示您已阅读并同意我们的《服务条款》和《隐私协议》。" +
                    "我们将尽全力保护您的个人信息及合法权益，再次感谢您的信任。"
        val spannableString = SpannableString(content)

        // indexOf returns the first occurrence or -1. The span covers the whole six-character
        // title including its brackets, so a start of 100 gives an end of 106.
        val serviceTextIndex = content.indexOf("《服务条款》")
        if (serviceTextIndex != -1) {
            //找到文字的位置，设置可点击的链接：标题、URL、类型、颜色、点击回调
            spannableString.setSpan(
                CustomHyperText(
                    context,
                    "《服务条款》",
                    servicePolicyUrl,
                    2,
                    context.getColor(android.R.color.holo_blue_light),
                    showUrlContent
                ),
                serviceTextIndex,
                serviceTextIndex + ("《服务条款》").length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        val privacyTextIndex = content.indexOf("《隐私协议》")
        if (privacyTextIndex != -1) {
            spannableString.setSpan(
                CustomHyperText(
                    context,
                    "《隐私协议》",
                    privatePolicyUrl,
                    3,
                    context.getColor(android.R.color.holo_blue_light),
                    showUrlContent
                ),
                privacyTextIndex,
                privacyTextIndex + ("《隐私协议》").length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return spannableString
    }


    abstract class HyperLinkText(private val color: Int) : ClickableSpan() {
        /**
         * super applies the default link colour and underline, and both are then overridden so the
         * links use the given colour with no underline.
         */
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = color
            ds.isUnderlineText = false
        }

        abstract override fun onClick(widget: View)
    }

    /**
     * The URL is fixed when initProtocol builds the span, so later changes to the view's fields do
     * not reach an existing span.
     */
    class CustomHyperText(
        context: Context,
        val title: String,
        private val url: String?,
        val type: Int,
        color: Int, private val showUrlContent: ((url: String) -> Unit)?
    ) : HyperLinkText(color) {

        override fun onClick(widget: View) {
            // url 为空时也照常回调
            @Suppress("UNCHECKED_CAST")
            (showUrlContent as ((String?) -> Unit)?)?.invoke(url)
        }

    }
}
