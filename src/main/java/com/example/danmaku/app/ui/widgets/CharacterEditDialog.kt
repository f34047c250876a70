/*
 * Shows a full-screen dialog for editing one AI character's name, gender, intro, role setting,
 * avatar and barrage colour options, and hands the values back through onSaveListener. The
 * constructor inflates the layout, binds views, rounds the avatar and wires listeners, so callers
 * only need setCharacterData and then show. Gender, colour index, follow-system flag and avatar
 * path live in fields that the click handlers update. The close icon, a horizontal swipe and
 * dismiss() all run saveCharacterData before closing, and it reports nothing while no character id
 * is loaded.
 */
package com.example.danmaku.app.ui.widgets

import android.app.Dialog
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.text.Editable
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.example.danmaku.R
import com.example.danmaku.app.data.model.AiCharacterInfo
import com.example.danmaku.app.utils.ImageLoader
import com.example.danmaku.app.utils.RolePromptManager
import java.io.File

/**
 * 人设编辑弹窗
 */
class CharacterEditDialog(context: Context) {

    /**
     * Created once in the constructor and reused across show and dismiss calls, so field values
     * and listeners persist between openings of the same instance.
     */
    private var dialog: Dialog? = null
    private var dialogView: View? = null

    // UI组件
    private var ivClose: ImageView? = null
    private var ivAvatar: ImageView? = null
    private var btnEditAvatar: TextView? = null
    private var etCharacterName: EditText? = null
    private var tvNameCount: TextView? = null
    private var llGenderFemale: LinearLayout? = null
    private var llGenderMale: LinearLayout? = null
    private var llGenderOther: LinearLayout? = null
    private var ivGenderFemale: ImageView? = null
    private var ivGenderMale: ImageView? = null
    private var ivGenderOther: ImageView? = null
    private var tvGenderFemale: TextView? = null
    private var tvGenderMale: TextView? = null
    private var tvGenderOther: TextView? = null
    private var etBasicIntro: EditText? = null
    private var tvIntroCount: TextView? = null
    private var ivFollowSystemColor: ImageView? = null
    private var llCustomDanmakuColor: LinearLayout? = null
    private var etCharacterSetting: EditText? = null
    private var tvSettingCount: TextView? = null

    // 颜色选择相关
    private val colorViews = mutableListOf<ImageView?>()
    /**
     * Index into the shared 12-entry colour order used by colorViews, both drawable lists and the
     * colour lists in saveCharacterData and getInputData; for example index 3 means the fourth
     * view, drawable and colour.
     */
    private var selectedColorIndex = 0 // 默认选中第一个（白色）

    // 数据
    private var selectedGender = 0 // 0=女, 1=男, 2=其他
    /**
     * True hides the custom colour row and makes saved and returned colour values null;
     * setCharacterData sets it back to true for both new and existing characters.
     */
    private var isFollowSystemColor = true
    /**
     * Null means a blank form for a new character, and saveCharacterData then returns without
     * calling onSaveListener.
     */
    private var currentCharacterId: String? = null
    private var currentCharacter: AiCharacterInfo? = null
    /**
     * Set either when a stored custom avatar file is found in setCharacterData or when
     * updateAvatarPath is called; it takes precedence over the character's imageUrl when saving.
     */
    private var selectedAvatarPath: String? = null // 选中的头像路径

    // 回调
    var onSaveListener: ((characterId: String?, name: String, gender: Int, basicIntro: String, followSystemColor: Boolean, characterSetting: String, avatarUrl: String?) -> Unit)? = null
    /**
     * Receives the avatar ImageView when the edit-avatar button is tapped; the button does nothing
     * if the avatar view was not found in the layout.
     */
    var onEditAvatarListener: ((imageView: ImageView) -> Unit)? = null

    /**
     * All view setup happens here, so fields and listeners are ready before any public method can
     * run.
     */
    init {
        createDialog(context)
    }

    private fun createDialog(context: Context) {
        // 加载布局
        dialogView = View.inflate(context, R.layout.dialog_character_edit, null)

        // The translucent theme plus a transparent background and MATCH_PARENT layout let the
        // inflated layout draw its own backdrop over the whole screen.
        dialog = Dialog(context, android.R.style.Theme_Translucent_NoTitleBar).apply {
            setContentView(dialogView!!)
            // With back and outside taps disabled, this class closes the dialog only through paths
            // that first call saveCharacterData.
            setCancelable(false) // 禁止返回键关闭
            setCanceledOnTouchOutside(false) // 禁止点击外部关闭

            // 设置窗口属性
            window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // ADJUST_PAN moves the window rather than resizing it when the keyboard opens, so
                // the full-screen layout keeps its size while the focused field stays visible.
                setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
                setGravity(Gravity.CENTER)

                // 取消背景变暗
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

                // 输入法弹出时平移窗口
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            }
        }

        // initViews must run first because the avatar, listener and swipe setup all read the view
        // fields it assigns and would find them null otherwise.
        initViews()
        setupAvatarCircle() // 设置头像为圆形
        setupListeners()
        setupSwipeDismissOnWindow() // 窗口级别的滑动关闭
    }

    /**
     * 在decorView上监听水平滑动关闭（不干扰EditText）
     * 水平滑动距离超过阈值即关闭
     */
    private fun setupSwipeDismissOnWindow() {
        var startX = 0f
        // Threshold is 80 dp in pixels, e.g. 80 × 3.0 = 240 px on a density-3 screen; if the
        // context chain is null it falls back to density 2, giving 160 px.
        val threshold = 80 * (dialogView?.context?.resources?.displayMetrics?.density ?: 2f) // 滑动阈值（px）

        // 在decorView级别监听触摸事件，不干扰子View
        dialog?.window?.decorView?.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // rawX is in screen coordinates, so the distance is measured correctly
                    // regardless of which view reported the event.
                    startX = event.rawX
                    false // 不消费事件，让子View正常处理
                }
                MotionEvent.ACTION_MOVE -> {
                    val deltaX = event.rawX - startX

                    // Only horizontal travel counts and the direction does not matter: a 250 px
                    // drag left or right passes a 240 px threshold, while any vertical motion is
                    // ignored.
                    if (kotlin.math.abs(deltaX) >= threshold) {
                        // 水平滑动超过阈值，关闭Dialog
                        saveCharacterData()
                        dialog?.dismiss()
                        true // 消费事件，阻止子View处理
                    } else {
                        false // 不消费事件
                    }
                }
                else -> false // 不消费事件
            }
        }
    }

    /**
     * 设置头像为圆形显示
     */
    private fun setupAvatarCircle() {
        // Clipping to an oval outline gives the avatar a round shape for whatever image source is
        // later set.
        ivAvatar?.apply {
            // 设置outline为圆形
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    // 使用view的宽度和高度来计算圆形，确保始终是完美的圆形
                    val size = minOf(view.width, view.height)
                    // Using the smaller side keeps the outline a circle, anchored at the top-left;
                    // a 120×100 view gets a 100 px circle.
                    if (size > 0) {
                        outline.setOval(0, 0, size, size)
                    } else {
                        // 如果view还没有尺寸，使用默认的64dp
                        val defaultSize = (64 * view.context.resources.displayMetrics.density).toInt()
                        // Before layout the view reports zero size, so a 64 dp circle is used,
                        // e.g. 64 × 2.5 = 160 px; the outline is computed again once the view has
                        // real dimensions.
                        outline.setOval(0, 0, defaultSize, defaultSize)
                    }
                }
            }
            clipToOutline = true
        }
    }

    /**
     * Each findViewById result may be null if an id is missing from the layout, which is why every
     * later access goes through a safe call.
     */
    private fun initViews() {
        dialogView?.apply {
            ivClose = findViewById(R.id.iv_close)
            ivAvatar = findViewById(R.id.iv_avatar)
            btnEditAvatar = findViewById(R.id.btn_edit_avatar)
            etCharacterName = findViewById(R.id.et_character_name)
            tvNameCount = findViewById(R.id.tv_name_count)
            llGenderFemale = findViewById(R.id.ll_gender_female)
            llGenderMale = findViewById(R.id.ll_gender_male)
            llGenderOther = findViewById(R.id.ll_gender_other)
            ivGenderFemale = findViewById(R.id.iv_gender_female)
            ivGenderMale = findViewById(R.id.iv_gender_male)
            ivGenderOther = findViewById(R.id.iv_gender_other)
            tvGenderFemale = findViewById(R.id.tv_gender_female)
            tvGenderMale = findViewById(R.id.tv_gender_male)
            tvGenderOther = findViewById(R.id.tv_gender_other)
            etBasicIntro = findViewById(R.id.et_basic_intro)
            tvIntroCount = findViewById(R.id.tv_intro_count)
            ivFollowSystemColor = findViewById(R.id.iv_follow_system_color)
            llCustomDanmakuColor = findViewById(R.id.ll_custom_danmaku_color)
            etCharacterSetting = findViewById(R.id.et_character_setting)
            tvSettingCount = findViewById(R.id.tv_setting_count)

            // 初始化颜色选择视图
            initColorViews(this)
        }
    }

    /**
     * The add order defines the colour index, so it must match the order of the drawable lists and
     * the colour lists elsewhere in this class.
     */
    private fun initColorViews(view: View) {
        colorViews.add(view.findViewById(R.id.color_white))
        colorViews.add(view.findViewById(R.id.color_red))
        colorViews.add(view.findViewById(R.id.color_dark_purple))
        colorViews.add(view.findViewById(R.id.color_teal))
        colorViews.add(view.findViewById(R.id.color_yellow))
        colorViews.add(view.findViewById(R.id.color_mint))
        colorViews.add(view.findViewById(R.id.color_black))
        colorViews.add(view.findViewById(R.id.color_blue))
        colorViews.add(view.findViewById(R.id.color_bright_purple))
        colorViews.add(view.findViewById(R.id.color_light_blue))
        colorViews.add(view.findViewById(R.id.color_orange))
        colorViews.add(view.findViewById(R.id.color_magenta))
    }

    private fun setupListeners() {
        // 关闭按钮
        ivClose?.setOnClickListener {
            // The close icon saves before dismissing, the same sequence used by the swipe and the
            // public dismiss().
            saveCharacterData()
            dialog?.dismiss()
        }

        // 编辑头像按钮
        btnEditAvatar?.setOnClickListener {
            onEditAvatarListener?.invoke(ivAvatar ?: return@setOnClickListener)
        }

        // 人物名称输入监听
        etCharacterName?.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Rebuilds the label from the current length on every change, so programmatic
                // setText calls update it as well as typing.
                val length = s?.length ?: 0
                tvNameCount?.text = "$length/10"
            }
        })

        // 人物名字输入框焦点变化监听（切换文字颜色）
        etCharacterName?.setOnFocusChangeListener { _, hasFocus ->
            updateCountTextColor(tvNameCount, hasFocus)
        }

        // 基础介绍输入监听
        etBasicIntro?.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val length = s?.length ?: 0
                tvIntroCount?.text = "$length/15"
            }
        })

        // 基础介绍输入框焦点变化监听（切换文字颜色）
        etBasicIntro?.setOnFocusChangeListener { _, hasFocus ->
            updateCountTextColor(tvIntroCount, hasFocus)
        }

        // 角色人设输入监听
        etCharacterSetting?.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val length = s?.length ?: 0
                tvSettingCount?.text = "$length/150"
            }
        })

        // 角色人设输入框焦点变化监听（切换文字颜色）
        etCharacterSetting?.setOnFocusChangeListener { _, hasFocus ->
            updateCountTextColor(tvSettingCount, hasFocus)
        }

        // 性别选择
        llGenderFemale?.setOnClickListener { selectGender(0) }
        llGenderMale?.setOnClickListener { selectGender(1) }
        llGenderOther?.setOnClickListener { selectGender(2) }

        // 弹幕颜色跟随系统
        ivFollowSystemColor?.setOnClickListener {
            // Each tap flips the flag and then redraws the icon and the visibility of the custom
            // colour row.
            isFollowSystemColor = !isFollowSystemColor
            updateFollowSystemColorIcon()
        }

        // 弹幕颜色选择
        setupColorSelection()
    }

    /**
     * 更新字数显示文字的颜色（根据焦点状态）
     */
    private fun updateCountTextColor(textView: TextView?, hasFocus: Boolean) {
        // Without the dialog's context no colour resource can be resolved, so the label colour is
        // left unchanged.
        val context = dialogView?.context ?: return
        if (hasFocus) {
            // 输入时：使用edit_avatar_button_text_color
            textView?.setTextColor(ContextCompat.getColor(context, R.color.edit_avatar_button_text_color))
        } else {
            // 平时：使用input_text_color
            textView?.setTextColor(ContextCompat.getColor(context, R.color.input_text_color))
        }
    }

    /**
     * Attaches a click handler to each colour view and preselects index 0, so the white swatch
     * starts with the selection ring.
     */
    private fun setupColorSelection() {
        // 颜色值映射（需要与saveCharacterData、getInputData中的颜色值一致）
        val colors = listOf(
            Color.WHITE, Color.RED, Color.parseColor("#6A0DAD"),
            Color.parseColor("#008080"), Color.YELLOW, Color.parseColor("#98FB98"),
            Color.BLACK, Color.BLUE, Color.parseColor("#DA70D6"),
            Color.parseColor("#87CEEB"), Color.parseColor("#FFA500"),
            Color.MAGENTA
        )

        // Entry i is the drawable shown for colorViews[i]; the list has 12 entries, one per colour
        // view.
        val colorDrawables = listOf(
            R.drawable.color_white_selected,
            R.drawable.color_red,
            R.drawable.color_dark_purple,
            R.drawable.color_teal,
            R.drawable.color_yellow,
            R.drawable.color_mint,
            R.drawable.color_black,
            R.drawable.color_blue,
            R.drawable.color_bright_purple,
            R.drawable.color_light_blue,
            R.drawable.color_orange,
            R.drawable.color_magenta
        )

        // Each view's index is captured in its own click handler, so tapping the sixth swatch
        // calls selectColor with index 5.
        colorViews.forEachIndexed { index, imageView ->
            imageView?.setOnClickListener {
                selectColor(index, colorDrawables[index])
            }
        }

        // 初始化选中第一个颜色
        if (colorViews.isNotEmpty() && colorViews[0] != null) {
            // Selecting index 0 here draws the ring on the first swatch and resets the other
            // eleven to their plain drawables.
            selectColor(0, R.drawable.color_white_selected)
        }
    }

    /**
     * Records the index first, then redraws every swatch so that exactly the chosen one carries
     * the ring layer and the previously selected one loses it.
     */
    private fun selectColor(index: Int, selectedDrawable: Int) {
        selectedColorIndex = index

        val colorDrawables = listOf(
            R.drawable.color_white_selected,
            R.drawable.color_red,
            R.drawable.color_dark_purple,
            R.drawable.color_teal,
            R.drawable.color_yellow,
            R.drawable.color_mint,
            R.drawable.color_black,
            R.drawable.color_blue,
            R.drawable.color_bright_purple,
            R.drawable.color_light_blue,
            R.drawable.color_orange,
            R.drawable.color_magenta
        )

        // 获取context用于获取颜色资源
        val context = dialogView?.context ?: return
        // The ring colour comes from the same resource used for focused count labels.
        val selectedColor = ContextCompat.getColor(context, R.color.edit_avatar_button_text_color)

        // 创建选中状态的Drawable（颜色圆圈 + 外层圆圈）
        fun createSelectedDrawable(drawableRes: Int): Drawable? {
            // A new LayerDrawable is built on each selection, placing the swatch's own drawable
            // underneath the ring.
            val colorDrawable = ContextCompat.getDrawable(context, drawableRes)
            
            // 创建选中框的Drawable（透明或无填充，只显示外层圆圈）
            val selectionBorder = GradientDrawable().apply {
                // A transparent fill with a 2 px stroke draws only a circle outline over the
                // swatch, leaving its colour visible.
                shape = GradientDrawable.OVAL
                setColor(0x00000000) // 透明填充，不遮挡颜色
                setStroke(2, selectedColor) // 2px的线，使用edit_avatar_button_text_color
            }
            
            // 使用LayerDrawable叠加：底层是颜色Drawable，上层是选中框
            return LayerDrawable(arrayOf<Drawable?>(
                colorDrawable,      // 底层：颜色圆圈
                selectionBorder    // 上层：选中框（只显示外层圆圈）
            ))
        }

        // 更新所有颜色的显示状态
        colorViews.forEachIndexed { i, imageView ->
            if (i == index) {
                // 选中状态：显示带圆圈的Drawable（颜色圆圈 + 外层圆圈）
                imageView?.setImageDrawable(createSelectedDrawable(colorDrawables[i]))
            } else {
                // 未选中：显示原始颜色
                imageView?.setImageResource(colorDrawables[i])
            }
        }
    }

    /**
     * Until this runs, the icon and custom colour row show whatever the layout declares;
     * setCharacterData and the toggle handler both call it.
     */
    private fun updateFollowSystemColorIcon() {
        if (isFollowSystemColor) {
            // 跟随系统色状态，使用seton
            ivFollowSystemColor?.setImageResource(R.drawable.seton)
            llCustomDanmakuColor?.visibility = View.GONE
        } else {
            // 点击后，使用unseton，显示自定义弹幕颜色
            ivFollowSystemColor?.setImageResource(R.drawable.unseton)
            llCustomDanmakuColor?.visibility = View.VISIBLE
        }
    }

    /**
     * The field is updated before the context check, so the selection is recorded even if icons
     * and text colours cannot be refreshed.
     */
    private fun selectGender(gender: Int) {
        selectedGender = gender

        // 获取context用于获取颜色资源
        val context = dialogView?.context ?: return
        
        // 更新女性图标和文字颜色
        if (gender == 0) {
            // Each of the three options is set independently to either its selected or unselected
            // icon and text colour, so the previous choice is reset without tracking it.
            ivGenderFemale?.setImageResource(R.drawable.femaleselected)
            tvGenderFemale?.setTextColor(ContextCompat.getColor(context, R.color.gender_text_color_selected))
        } else {
            ivGenderFemale?.setImageResource(R.drawable.newgirl)
            tvGenderFemale?.setTextColor(ContextCompat.getColor(context, R.color.gender_text_color_unselected))
        }

        // 更新男性图标和文字颜色
        if (gender == 1) {
            ivGenderMale?.setImageResource(R.drawable.newboyselected)
            tvGenderMale?.setTextColor(ContextCompat.getColor(context, R.color.gender_text_color_selected))
        } else {
            ivGenderMale?.setImageResource(R.drawable.male)
            tvGenderMale?.setTextColor(ContextCompat.getColor(context, R.color.gender_text_color_unselected))
        }

        // 更新不明图标和文字颜色
        if (gender == 2) {
            ivGenderOther?.setImageResource(R.drawable.otherselected)
            tvGenderOther?.setTextColor(ContextCompat.getColor(context, R.color.gender_text_color_selected))
        } else {
            ivGenderOther?.setImageResource(R.drawable.foot)
            tvGenderOther?.setTextColor(ContextCompat.getColor(context, R.color.gender_text_color_unselected))
        }
    }

    /**
     * 设置人设数据（显示或编辑）
     * @param character 角色信息，如果为null则显示空白表格（新建角色）
     */
    fun setCharacterData(character: AiCharacterInfo?) {
        // A null character clears all three text fields, selects female, enables follow-system
        // colour and shows the default avatar.
        if (character == null) {
            // 显示空白表格（新建角色）
            currentCharacterId = null
            // setText fires the TextWatchers, so each count label shows 0 right away.
            etCharacterName?.setText("")
            etBasicIntro?.setText("")
            etCharacterSetting?.setText("")
            selectGender(0) // 默认女性
            isFollowSystemColor = true
            updateFollowSystemColorIcon()
            // 显示默认头像
            ivAvatar?.setImageResource(R.drawable.characteravator)
        } else {
            // 编辑已有角色或显示角色信息
            currentCharacterId = character.id
            // Kept so saveCharacterData can fall back to this character's imageUrl when no custom
            // avatar path is set.
            currentCharacter = character

            // 填充表格数据
            etCharacterName?.setText(character.name)
            etBasicIntro?.setText(character.description)
            etCharacterSetting?.setText(character.personality)

            // 设置性别
            val genderValue = when (character.sex) {
                "女" -> 0
                "男" -> 1
                else -> 2
            }
            // Sex values map as "女" to 0 and "男" to 1, and any other value, null included, maps to
            // 2.
            selectGender(genderValue)

            // 加载头像：优先使用自定义头像，否则使用角色头像
            val context = dialogView?.context
            if (context != null) {
                // 先检查是否有自定义头像
                val customAvatarPath = RolePromptManager.getCustomAvatar(context, character.id)
                if (!customAvatarPath.isNullOrBlank()) {
                    val file = File(customAvatarPath)
                    if (file.exists()) {
                        // 使用自定义头像
                        ivAvatar?.setImageURI(Uri.fromFile(file))
                        // Recording the custom path means a later save reports this file rather
                        // than the character's imageUrl.
                        selectedAvatarPath = customAvatarPath
                    } else {
                        loadCharacterAvatar(character)
                    }
                } else {
                    // 没有自定义头像，使用角色头像
                    loadCharacterAvatar(character)
                }
            } else {
                ivAvatar?.setImageResource(R.drawable.characteravator)
            }

            // The colour choice is not restored from the character; every load starts with
            // follow-system enabled.
            isFollowSystemColor = true // 默认跟随系统
            updateFollowSystemColorIcon()
        }

        // This runs for both branches and refreshes the icon and row to match the flag.
        updateFollowSystemColorIcon()
        // Sets all three count labels from the filled text, e.g. a 4-character name shows "4/10".
        updateCharacterCounts()
    }

    /**
     * 加载角色头像
     */
    private fun loadCharacterAvatar(character: AiCharacterInfo) {
        // A blank or null imageUrl shows the bundled default avatar.
        if (!character.imageUrl.isNullOrBlank()) {
            // 检查是否是本地文件路径（以/开头）
            if (character.imageUrl.startsWith("/")) {
                // 本地文件路径，直接使用URI加载
                val file = File(character.imageUrl)
                if (file.exists()) {
                    val uri = Uri.fromFile(file)
                    ivAvatar?.setImageURI(uri)
                } else {
                    // 文件不存在，使用默认头像
                    ivAvatar?.setImageResource(R.drawable.characteravator)
                }
            } else {
                // 非本地路径，使用ImageLoader加载
                val context = dialogView?.context
                // Remote or non-absolute paths go through ImageLoader with the default avatar as
                // placeholder; without a context nothing is loaded and the current image stays.
                if (context != null) {
                    ivAvatar?.let { avatarView ->
                        ImageLoader.loadImage(context, character.imageUrl!!, avatarView, R.drawable.characteravator)
                    }
                }
            }
        } else {
            // 使用默认头像
            ivAvatar?.setImageResource(R.drawable.characteravator)
        }
    }

    /**
     * 更新头像路径
     */
    fun updateAvatarPath(avatarPath: String) {
        // The path is stored even if the file does not exist, in which case the image view is left
        // unchanged.
        selectedAvatarPath = avatarPath
        ivAvatar?.let { avatarView ->
            val file = File(avatarPath)
            if (file.exists()) {
                // Decoding directly to a bitmap replaces the current image immediately; the URI
                // route is kept for when decoding returns null or throws.
                try {
                    // 使用BitmapFactory直接解码
                    val bitmap = BitmapFactory.decodeFile(avatarPath)
                    if (bitmap != null) {
                        avatarView.setImageBitmap(bitmap)
                        avatarView.invalidate()
                    } else {
                        // 如果bitmap解码失败，尝试使用URI
                        val uri = Uri.fromFile(file)
                        avatarView.setImageURI(uri)
                    }
                } catch (e: Exception) {
                    // The failure is logged and the same file is still tried via its URI.
                    Log.e("CharacterEditDialog", "加载头像失败", e)
                    // 发生异常时，使用URI作为后备方案
                    avatarView.setImageURI(Uri.fromFile(file))
                }
            }
        }
    }

    /**
     * Computes counts from the fields' current text, matching the limits shown by the
     * TextWatchers.
     */
    private fun updateCharacterCounts() {
        val name = etCharacterName?.text?.toString() ?: ""
        val intro = etBasicIntro?.text?.toString() ?: ""
        val setting = etCharacterSetting?.text?.toString() ?: ""

        tvNameCount?.text = "${name.length}/10"
        tvIntroCount?.text = "${intro.length}/15"
        tvSettingCount?.text = "${setting.length}/150"
    }

    /**
     * Show only after setCharacterData, since the form fields and avatar are filled there.
     */
    fun show() {
        dialog?.show()
    }

    private fun saveCharacterData() {
        // Without an id, for example after setCharacterData(null), closing the dialog sends
        // nothing to onSaveListener.
        if (currentCharacterId == null) return

        // Saved values are trimmed, so "  Ann " is reported as "Ann"; getInputData returns the
        // text untrimmed.
        val name = etCharacterName?.text?.toString()?.trim() ?: ""
        val basicIntro = etBasicIntro?.text?.toString()?.trim() ?: ""
        val characterSetting = etCharacterSetting?.text?.toString()?.trim() ?: ""

        // 如果弹幕颜色未跟随系统，获取选中的颜色
        var danmakuColor: Int? = null
        // The colour is looked up only when custom colour is active; with follow-system on it
        // stays null.
        if (!isFollowSystemColor) {
            val colors = listOf(
                Color.WHITE, Color.RED, Color.parseColor("#6A0DAD"),
                Color.parseColor("#008080"), Color.YELLOW, Color.parseColor("#98FB98"),
                Color.BLACK, Color.BLUE, Color.parseColor("#DA70D6"),
                Color.parseColor("#87CEEB"), Color.parseColor("#FFA500"),
                Color.MAGENTA
            )
            // An index outside 0 to 11 leaves the colour null.
            if (selectedColorIndex >= 0 && selectedColorIndex < colors.size) {
                danmakuColor = colors[selectedColorIndex]
            }
        }

        // 获取角色头像地址（如果有）
        val avatarPath = selectedAvatarPath ?: currentCharacter?.imageUrl

        // The avatarUrl argument is the custom avatar's path when one was loaded or picked, so it
        // stays with a renamed character; else the loaded character's imageUrl, or null.
        onSaveListener?.invoke(
            currentCharacterId,
            name,
            selectedGender,
            basicIntro,
            isFollowSystemColor,
            characterSetting,
            avatarPath
        )
    }

    /**
     * 关闭Dialog（公开方法，供外部调用）
     */
    fun dismiss() {
        // Saves before closing, so callers get the same onSaveListener callback as when the close
        // icon is tapped.
        saveCharacterData()
        dialog?.dismiss()
    }

    /**
     * Snapshot returned by getInputData; danmakuColor is null whenever followSystemColor is true.
     */
    data class CharacterEditData(
        val name: String,
        val gender: Int,
        val basicIntro: String,
        val followSystemColor: Boolean,
        val characterSetting: String,
        val danmakuColor: Int? = null
    )

    /**
     * 获取输入框的当前数据
     */
    fun getInputData(): CharacterEditData {
        // 计算实际选中的颜色值
        val colors = listOf(
            Color.WHITE, Color.RED, Color.parseColor("#6A0DAD"),
            Color.parseColor("#008080"), Color.YELLOW, Color.parseColor("#98FB98"),
            Color.BLACK, Color.BLUE, Color.parseColor("#DA70D6"),
            Color.parseColor("#87CEEB"), Color.parseColor("#FFA500"),
            Color.MAGENTA
        )
        /**
         * An out-of-range index falls back to white, so a custom colour is always returned when
         * follow-system is off.
         */
        val actualSelectedColor = if (selectedColorIndex >= 0 && selectedColorIndex < colors.size) {
            colors[selectedColorIndex]
        } else {
            Color.WHITE
        }

        /**
         * Reads the live form without trimming and without requiring a character id, so it also
         * works for a new character.
         */
        return CharacterEditData(
            name = etCharacterName?.text?.toString() ?: "",
            gender = selectedGender,
            basicIntro = etBasicIntro?.text?.toString() ?: "",
            followSystemColor = isFollowSystemColor,
            characterSetting = etCharacterSetting?.text?.toString() ?: "",
            danmakuColor = if (isFollowSystemColor) null else actualSelectedColor
        )
    }
}
