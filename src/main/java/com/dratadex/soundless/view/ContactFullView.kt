/*
 * Shows one contact in full inside a card: its name, a category icon, the notification state,
 * buttons to switch to either of the other two categories, a row of messenger icons, and a panel
 * that lists the accounts of one chosen messenger. The caller passes a LiveData through
 * initByContact before the view is attached; onAttachedToWindow registers the contact and
 * category-setting observers, and onDetachedFromWindow removes them. performInitByContact
 * refreshes every part from a ContactRepresentation, and updateMessengerList and
 * updateExpandedMessenger add and remove child views to match the contact's accounts. Clicking a
 * messenger icon moves that view out of messengerListView and makes it the expanded one;
 * hideMessenger or a later expand puts it back. The code casts the context to MainActivity for
 * durations, the view model and popups.
 */
package com.dratadex.soundless.view

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import android.content.Context
import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.util.Property
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.dratadex.soundless.MainActivity
import com.dratadex.soundless.R
import com.dratadex.soundless.core.ContactCategory
import com.dratadex.soundless.core.representation.ContactRepresentation
import com.dratadex.soundless.core.representation.MessengerAccountRepresentation
import com.dratadex.soundless.core.resolver.MessengerPackage
import com.dratadex.soundless.core.resolver.Packages
import com.dratadex.soundless.fragment.AddMessengerFragment
import com.dratadex.soundless.utils.CardElevationProperty
import com.dratadex.soundless.utils.ViewAnimator
import com.dratadex.uiutils.breakablelist.BreakableListLayout

import io.reactivex.disposables.CompositeDisposable

/**
 * Each constructor ends in init, so the view is fully bound whichever way it is inflated. The
 * context must be an Activity (the inflater cast in init) and a MainActivity (most other methods),
 * or a ClassCastException follows.
 */
class ContactFullView: FrameLayout
{
    // The messenger icon whose accounts fill the expanded panel, or null when the panel is closed.
    // While set, that view is not a child of messengerListView, so updateMessengerList must not
    // create a second icon for its package.
    private var expandedMessengerView: MessengerView? = null

    // Internal rather than private, so code elsewhere in the module can reach these three
    // containers.
    internal lateinit var messengerExpandedView: CardView
    internal lateinit var messengerExpandedAccountsView: LinearLayout
    internal lateinit var messengerListView: BreakableListLayout

    // Title of the expanded panel; expandMessenger sets its text and colour from the chosen
    // package.
    private lateinit var messengerExpandedNameView: TextView

    // Built in code rather than found in the layout, and kept as the last child of
    // messengerListView whenever it is visible.
    private lateinit var addMessengerButton: FrameLayout
    private lateinit var nameView: TextView

    // The three buttons are only shown or hidden; the matching icon views below are the ones that
    // get tinted.
    private lateinit var changeCategoryImportantButton: View
    private lateinit var changeCategoryMostImportantButton: View
    private lateinit var changeCategoryLeastImportantButton: View

    private lateinit var changeCategoryImportantIcon: View
    private lateinit var changeCategoryMostImportantIcon: View
    private lateinit var changeCategoryLeastImportantIcon: View

    private lateinit var addMessengerAccountButton: CardView
    private lateinit var addMessengerAccountButtonTextView: TextView

    private lateinit var notificationsActiveView: View
    private lateinit var notificationsOffView: View
    private lateinit var cardView: CardView

    // initializeCategoryIcon keeps at most one of these three visible; setNotificationsActive
    // tints all three.
    private lateinit var categoryIconImportant: FrameLayout
    private lateinit var categoryIconMostImportant: FrameLayout
    private lateinit var categoryIconLeastImportant: FrameLayout

    private lateinit var contactExpandMoreButton: Button
    private lateinit var contactExpandLessButton: Button
    private lateinit var removeButton: Button
    private lateinit var volumeSection: View

    private val messengerViewList = ArrayList<MessengerView>()
    private val subscriptions = CompositeDisposable()
    // Must be set through initByContact before the view is attached, since onAttachedToWindow
    // observes it. Most methods read contact.value!!, so the LiveData also needs a value by the
    // time they run.
    lateinit var contact: LiveData<ContactRepresentation>

    constructor(context: Context) : super(context) {
        init(context)
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle){
        init(context)
    }

    // Inflates the layout into this view, binds the child views and wires the static click
    // listeners. Listeners that depend on a messenger package are wired later, in expandMessenger.
    private fun init(context: Context) {
        inflate(context, R.layout.contact_full_view_layout, this)

        nameView = findViewById(R.id.contact_name)

        removeButton = findViewById(R.id.contact_remove_button)
        removeButton.setOnClickListener { onRemoveClick(removeButton) }

        messengerExpandedView = findViewById(R.id.contact_full_messenger_expanded_view)
        messengerExpandedNameView = findViewById(R.id.contact_full_messenger_expanded_name_view)
        messengerExpandedAccountsView = findViewById(R.id.contact_full_messenger_expanded_accounts_view)

        categoryIconImportant = findViewById(R.id.contact_full_category_icon_important)
        categoryIconMostImportant = findViewById(R.id.contact_full_category_icon_most_important)
        categoryIconLeastImportant = findViewById(R.id.contact_full_category_icon_least_important)

        changeCategoryImportantButton = findViewById(R.id.contact_full_change_category_important)
        changeCategoryMostImportantButton = findViewById(R.id.contact_full_change_category_most_important)
        changeCategoryLeastImportantButton = findViewById(R.id.contact_full_change_category_least_important)

        changeCategoryImportantIcon = findViewById(R.id.contact_full_change_category_important_icon)
        changeCategoryMostImportantIcon = findViewById(R.id.contact_full_change_category_most_important_icon)
        changeCategoryLeastImportantIcon = findViewById(R.id.contact_full_change_category_least_important_icon)

        notificationsActiveView = findViewById(R.id.contact_full_notifications_active_view)
        notificationsOffView = findViewById(R.id.contact_full_notifications_off_view)
        cardView = findViewById(R.id.contact_full_card_view)

        addMessengerAccountButtonTextView = findViewById(R.id.contact_full_add_messenger_account_text)
        addMessengerAccountButton = findViewById(R.id.contact_full_add_messenger_account_button_card)

        // Categories travel as enum ordinals because contactCategory is compared against ordinals
        // throughout this class.
        changeCategoryImportantButton.setOnClickListener{changeCategory(ContactCategory.Important.ordinal)}
        changeCategoryMostImportantButton.setOnClickListener{changeCategory(ContactCategory.MostImportant.ordinal)}
        changeCategoryLeastImportantButton.setOnClickListener{changeCategory(ContactCategory.LeastImportant.ordinal)}


        contactExpandMoreButton = findViewById(R.id.contact_full_expand_more_button)
        contactExpandLessButton = findViewById(R.id.contact_full_expand_less_button)

        initializeExpandMoreContactButton()
        initializeExpandLessContactButton()

        volumeSection = findViewById(R.id.contact_full_volume_section)

        messengerListView = findViewById(R.id.contact_full_messenger_list)

        messengerListView.setSpringDampingRatio(1.0f)
        messengerListView.setSpringStiffness(1500.0f)

        // The add button is wrapped in a fresh FrameLayout and appended to the list here.
        // updateMessengerList later removes it and appends it again, so it ends up after any
        // messenger icons added since.
        addMessengerButton = FrameLayout(context)
        val inflater = (context as Activity).layoutInflater
        inflater.inflate(R.layout.add_messenger_button_layout, addMessengerButton, true)
        messengerListView.addView(addMessengerButton)
    }

    // Starts a new thread for each click. Two quick clicks therefore run two ChangeCategory tasks
    // with no order guaranteed between them.
    private fun changeCategory(category: Int){
        Thread(ChangeCategory(this@ContactFullView, category)).start()
    }

    // Returns the expanded icon to the list and collapses the panel; it does nothing when no
    // messenger is expanded. The icon is placed at the bottom centre of the list before
    // animateToOrder, so the reorder animation moves it from there to its slot.
    private fun hideMessenger() {
        if (expandedMessengerView == null) return

        messengerListView.setChildrenPositionFixed(true)

        // The add button, when shown, stays the last child of the list
        if (addMessengerButton.visibility == VISIBLE)
        {
            messengerListView.addView(expandedMessengerView, messengerListView.childCount - 1)
        }
        else
        {
            // With the add button hidden, the icon is appended after the last child.
            messengerListView.addView(expandedMessengerView, messengerListView.childCount)
        }

        // Centres the icon horizontally and aligns its bottom with the list's bottom edge. For
        // example, a list 400 wide and 300 high with an 80 by 80 icon gives x = 200 - 40 = 160 and
        // y = 300 - 80 = 220.
        expandedMessengerView!!.x = messengerListView.width / 2f - expandedMessengerView!!.width / 2f
        expandedMessengerView!!.y = messengerListView.height.toFloat() - expandedMessengerView!!.height

        // Each account view with an empty account name is animated away, and a HideMessengerAction
        // thread is started once per such view. removeAccountView detaches the view only when its
        // animation ends, so childCount and the indices stay stable during this loop.
        for (i in 0 until messengerExpandedAccountsView.childCount)
        {
            val accountView = messengerExpandedAccountsView.getChildAt(i) as MessengerAccountView

            if (accountView.messengerAccount.value!!.accountName.isEmpty())
            {
                removeAccountView(accountView)
                Thread(HideMessengerAction()).start()
            }
        }

        // Cleared before the panel animation starts, so an update that arrives meanwhile sees no
        // expanded messenger.
        expandedMessengerView = null

        val expandedMessengerViewStartHeight = messengerExpandedView.height

        // Shrinks the panel from its current laid-out height to 0 through HeightProperty, which
        // writes layoutParams.height on each frame.
        val animator = ObjectAnimator.ofInt(
            messengerExpandedView,
            HeightProperty(),
            expandedMessengerViewStartHeight,
            0)
        animator.duration = (context as MainActivity).regularAnimationDuration
        animator.interpolator = DecelerateInterpolator()
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            // The panel is set to GONE only after the shrink finishes, so the collapse stays
            // visible; expandMessenger sets it back to VISIBLE.
            override fun onAnimationEnd(animation: Animator?) {
                messengerExpandedView.visibility = GONE
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })

        animator.start()

        messengerListView.animateToOrder(HideMessengerCallback())
    }

    private fun initializeExpandMoreContactButton() {
        contactExpandMoreButton.setOnClickListener { expandMoreContact() }
    }

    private fun initializeExpandLessContactButton() {
        contactExpandLessButton.setOnClickListener { expandLessContact() }
    }

    // Reads the category from the current LiveData value, so it reflects the latest contact rather
    // than the one passed to performInitByContact.
    internal fun updateNotificationsStatus() {
        setNotificationsActive((context as MainActivity).isCategoryActive(contact.value!!.contactCategory))
    }

    // mutate gives each view its own drawable state, so the colour filter does not spread to other
    // views that share the same drawable. Views without a background are skipped.
    private fun setIconsColorFilter(color: Int, views: Array<View>) {
        for (view in views) {
            view.background = view.background?.mutate()
            view.background?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
    }

    // Active and muted styles differ in which indicator is visible, in text colour, card colour
    // and star tint. The change-category buttons are refreshed at the end because their tint also
    // depends on which categories are active.
    internal fun setNotificationsActive(areNotificationsActive: Boolean) {
        if (areNotificationsActive) {
            notificationsActiveView.visibility = VISIBLE
            notificationsOffView.visibility = GONE
            nameView.setTextColor(ContextCompat.getColor(context, R.color.textColorPrimary))
            cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorContactFullActiveBackground))
            val iconTintColor = ContextCompat.getColor(context, R.color.starColor)
            setIconsColorFilter(iconTintColor,
                arrayOf<View>(categoryIconImportant, categoryIconMostImportant, categoryIconLeastImportant))
        } else {
            notificationsActiveView.visibility = GONE
            notificationsOffView.visibility = VISIBLE
            nameView.setTextColor(ContextCompat.getColor(context, R.color.textColorSecondary))
            cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorContactFullOffBackground))
            val iconTintColor = ContextCompat.getColor(context, R.color.starColorDisabled)
            setIconsColorFilter(iconTintColor,
                arrayOf<View>(categoryIconImportant, categoryIconMostImportant, categoryIconLeastImportant))
        }

        initializeChangeCategoryButtons()
    }

    // Tints the collapse arrow with the package's text colour on a card of its back colour and
    // points its click at hideMessenger. A view without a package is left unconfigured.
    private fun initializeHideMessengerButton(messengerView: MessengerView) {
        if (messengerView.messengerPackage == null) return
        val backColor = ContextCompat.getColor(context, messengerView.messengerPackage.backColorResId)
        val textColor = ContextCompat.getColor(context, messengerView.messengerPackage.textColorResId)
        val hideDrawable = context.getDrawable(R.drawable.expand_less).mutate()
        hideDrawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP)
        val hideButton = findViewById<FrameLayout>(R.id.contact_full_messenger_hide_button)
        hideButton.background = hideDrawable
        hideButton.setOnClickListener{hideMessenger()}
        val hideButtonBackgroundView = findViewById<CardView>(R.id.contact_full_messenger_hide_button_card)
        hideButtonBackgroundView.setCardBackgroundColor(backColor)
    }

    // Opens AddMessengerFragment as a popup for the current contact, with the given package
    // preselected.
    internal fun runAddMessengerAccountView(messengerPackage: MessengerPackage) {
        val popupView = AddMessengerFragment()
        popupView.contact = contact.value!!
        popupView.preselectedPackage = messengerPackage.packageName
        (context as MainActivity).runPopupView(popupView)
    }

    // Greys out the add-account button and makes a click show the demo-limit explanation instead
    // of opening the popup.
    internal fun setAddMessengerAccountButtonDisabled() {
        val addDrawable = context.getDrawable(R.drawable.add).mutate()
        val addButton = findViewById<FrameLayout>(R.id.contact_full_add_messenger_account_button)
        val addTextView = findViewById<TextView>(R.id.contact_full_add_messenger_account_text)
        addTextView.setTextColor(ContextCompat.getColor(context, R.color.textColorSecondary))
        addMessengerAccountButton.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorDisabled))
        addDrawable.setColorFilter(ContextCompat.getColor(context, R.color.textColorSecondary), PorterDuff.Mode.SRC_ATOP)
        addButton.background = addDrawable
        addMessengerAccountButton.setOnClickListener{(context as MainActivity)
            .runDemoVersionLimitationDescription(R.string.demo_version_limitation_messenger_account_count_description)}
    }

    // Styles the add-account button in the package's colours, inverted: the card takes the text
    // colour, while the icon and label take the back colour. In the non-full version the button is
    // disabled once the panel already holds an account view. Because expandMessenger clears the
    // panel just before calling this, the enabled branch is taken there, and the first click then
    // disables it.
    private fun initializeAddMessengerAccountButton(messengerView: MessengerView) {
        if (messengerView.messengerPackage == null) return
        val backColor = ContextCompat.getColor(context, messengerView.messengerPackage.backColorResId)
        val textColor = ContextCompat.getColor(context, messengerView.messengerPackage.textColorResId)
        addMessengerAccountButtonTextView.text = context.getString(messengerView.messengerPackage.addAccountPhraseResId)
        val addDrawable = context.getDrawable(R.drawable.add).mutate()
        val addButton = findViewById<FrameLayout>(R.id.contact_full_add_messenger_account_button)
        val addTextView = findViewById<TextView>(R.id.contact_full_add_messenger_account_text)
        if (!(context as MainActivity).isVersionFull && messengerExpandedAccountsView.childCount >= 1) {
            setAddMessengerAccountButtonDisabled()
        } else {
            addDrawable.setColorFilter(backColor, PorterDuff.Mode.SRC_ATOP)
            addTextView.setTextColor(backColor)
            addMessengerAccountButton.setCardBackgroundColor(textColor)
            addMessengerAccountButton.setOnClickListener {
                runAddMessengerAccountView(messengerView.messengerPackage)
                if (!(context as MainActivity).isVersionFull) {
                    setAddMessengerAccountButtonDisabled()
                }
            }
            // Animates the card elevation from its current value to twice that, for example 4 to
            // 8. The animator is handed to the touch listener rather than started here.
            val cardAnimator = ObjectAnimator.ofFloat(
                addMessengerAccountButton,
                CardElevationProperty(),
                addMessengerAccountButton.cardElevation,
                2 * addMessengerAccountButton.cardElevation
            )
            cardAnimator.duration = (context as MainActivity).shortAnimationDuration
            addMessengerAccountButton.setOnTouchListener(AddAccountButtonTouchListener(cardAnimator))
        }
        addButton.background = addDrawable
    }

    // Only sends the request to the view model with the contact id and package name; this view is
    // not changed here.
    private fun removeMessenger(messengerView: MessengerView) {
        val viewModel = (context as MainActivity).viewModel
        viewModel.requestMessengerRemove(contact.value!!.id, messengerView.messengerPackage!!.packageName)
    }

    // Styles the remove button in the package's colours and binds it to remove that messenger from
    // the contact.
    private fun initializeRemoveMessengerButton(messengerView: MessengerView) {
        if (messengerView.messengerPackage == null) return
        val backColor = ContextCompat.getColor(context, messengerView.messengerPackage.backColorResId)
        val textColor = ContextCompat.getColor(context, messengerView.messengerPackage.textColorResId)
        val removeDrawable = context.getDrawable(R.drawable.clear).mutate()
        removeDrawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP)
        val removeButton = findViewById<FrameLayout>(R.id.contact_full_messenger_remove_button)
        removeButton.background = removeDrawable
        val removeButtonBackgroundView = findViewById<CardView>(R.id.contact_full_messenger_remove_button_card)
        removeButtonBackgroundView.setCardBackgroundColor(backColor)
        removeButton.setOnClickListener{removeMessenger(messengerView)}
    }

    // Moves the clicked icon out of the list and makes it the expanded messenger. Any icon
    // expanded before is first put back at the end of the list, followed by the add button if the
    // view model allows another account. The panel is then recoloured, emptied and refilled by
    // updateExpandedMessenger. Views without a package are ignored.
    private fun expandMessenger(view: View) {
        val messengerView = view as MessengerView
        if (messengerView.messengerPackage == null) return

        val messengerExpandedViewHeight = messengerExpandedView.height

        messengerListView.setChildrenPositionFixed(true)
        messengerListView.removeView(view)

        if (expandedMessengerView != null)
        {
            // Taking the add button out and re-adding it after the returned icon keeps the add
            // button last.
            messengerListView.removeView(addMessengerButton)
            messengerListView.addView(expandedMessengerView)

            expandedMessengerView!!.x = messengerListView.width / 2f - expandedMessengerView!!.width / 2f
            expandedMessengerView!!.y = messengerListView.height.toFloat() - expandedMessengerView!!.height


            val viewModel = (context as MainActivity).viewModel
            if (viewModel.canAddMessengerAccount(contact.value!!))
            {
                messengerListView.addView(addMessengerButton)
            }
        }

        val textColor = ContextCompat.getColor(context, messengerView.messengerPackage.textColorResId)
        val backColor = ContextCompat.getColor(context, messengerView.messengerPackage.backColorResId)

        expandedMessengerView = messengerView

        // Parks the new icon just below the list's visible area, centred on this view's width,
        // before animateToOrder lays out the remaining children.
        expandedMessengerView!!.x = width / 2f - expandedMessengerView!!.width / 2f
        expandedMessengerView!!.y = messengerListView.height.toFloat()

        messengerListView.animateToOrder(null)

        messengerExpandedView.setCardBackgroundColor(backColor)
        messengerExpandedNameView.text = context.getString(messengerView.messengerPackage.appNameResId)
        messengerExpandedNameView.setTextColor(textColor)

        // Must run before the three button initialisers. The add-account limit check reads this
        // container's child count, which is 0 from here until updateExpandedMessenger adds views.
        messengerExpandedAccountsView.removeAllViews()



        initializeHideMessengerButton(messengerView)
        initializeAddMessengerAccountButton(messengerView)
        initializeRemoveMessengerButton(messengerView)

        messengerExpandedView.visibility = VISIBLE

        // Since the panel is empty at this point, this adds a view for every account of the chosen
        // package and animates the panel to its measured height.
        updateExpandedMessenger(contact.value!!)
    }

    // Reveals the volume section and the remove button while swapping the expand and collapse
    // buttons. All four animators start together with the same duration.
    private fun expandMoreContact() {
        contactExpandMoreButton.visibility = GONE
        contactExpandLessButton.visibility = VISIBLE
        removeButton.visibility = VISIBLE
        val heightStart = 0
        volumeSection.visibility = VISIBLE
        // measure(0, 0) passes UNSPECIFIED specs for both dimensions, so measuredHeight is the
        // section's natural height, the target of the height animation.
        volumeSection.measure(0, 0)
        val heightEnd = volumeSection.measuredHeight

        val volumeAnimator = ObjectAnimator.ofInt(volumeSection, HeightProperty(), heightStart, heightEnd)
        volumeAnimator.duration = (context as MainActivity).regularAnimationDuration

        val expandAnimator = ObjectAnimator.ofFloat(contactExpandMoreButton, View.ALPHA, 1f, 0f)
        expandAnimator.duration = (context as MainActivity).regularAnimationDuration

        val collapseAnimator = ObjectAnimator.ofFloat(contactExpandLessButton, View.ALPHA, 0f, 1f)
        collapseAnimator.duration = (context as MainActivity).regularAnimationDuration

        val removeAnimator = ObjectAnimator.ofFloat(removeButton, View.ALPHA, 0f, 1f)
        removeAnimator.duration = (context as MainActivity).regularAnimationDuration

        volumeAnimator.start()
        expandAnimator.start()
        collapseAnimator.start()
        removeAnimator.start()
    }

    // Reverses expandMoreContact by animating the volume section from its natural height to 0. The
    // section stays VISIBLE with zero height rather than becoming GONE.
    internal fun expandLessContact() {
        contactExpandMoreButton.visibility = VISIBLE
        contactExpandLessButton.visibility = GONE
        removeButton.visibility = GONE
        volumeSection.measure(0, 0)
        val heightStart = volumeSection.measuredHeight
        volumeSection.visibility = VISIBLE
        val heightEnd = 0

        val volumeAnimator = ObjectAnimator.ofInt(volumeSection, HeightProperty(), heightStart, heightEnd)
        volumeAnimator.duration = (context as MainActivity).regularAnimationDuration

        val expandAnimator = ObjectAnimator.ofFloat(contactExpandMoreButton, View.ALPHA, 0f, 1f)
        expandAnimator.duration = (context as MainActivity).regularAnimationDuration

        val collapseAnimator = ObjectAnimator.ofFloat(contactExpandLessButton, View.ALPHA, 1f, 0f)
        collapseAnimator.duration = (context as MainActivity).regularAnimationDuration

        val removeAnimator = ObjectAnimator.ofFloat(removeButton, View.ALPHA, 1f, 0f)
        removeAnimator.duration = (context as MainActivity).regularAnimationDuration

        volumeAnimator.start()
        expandAnimator.start()
        collapseAnimator.start()
        removeAnimator.start()
    }

    // Tints one category icon with the enabled colour if MainActivity reports that category as
    // active, otherwise with the disabled colour.
    private fun initChangeCategoryButton(button: View, enabledIconColor: Int, disabledIconColor: Int, buttonCategory: Int) {
        button.background = button.background?.mutate()
        val mainActivity = context as MainActivity
        if (mainActivity.isCategoryActive(buttonCategory))
        {
            button.background.setColorFilter(enabledIconColor, PorterDuff.Mode.SRC_ATOP)
        }
        else
        {
            button.background.setColorFilter(disabledIconColor, PorterDuff.Mode.SRC_ATOP)
        }
    }

    // Shows all three category buttons, tints their icons, then hides the one for the contact's
    // current category so only the other two are offered. A contact in MostImportant, for example,
    // keeps the Important and LeastImportant buttons. A category value that matches no ordinal
    // leaves all three visible.
    internal fun initializeChangeCategoryButtons() {
        val disabledIconColor = ContextCompat.getColor(context, R.color.starColorDisabled)
        val enabledIconColor = ContextCompat.getColor(context, R.color.starColor)

        changeCategoryImportantButton.visibility = VISIBLE
        initChangeCategoryButton(changeCategoryImportantIcon, enabledIconColor, disabledIconColor, ContactCategory.Important.ordinal)

        changeCategoryMostImportantButton.visibility = VISIBLE
        initChangeCategoryButton(changeCategoryMostImportantIcon, enabledIconColor, disabledIconColor, ContactCategory.MostImportant.ordinal)

        changeCategoryLeastImportantButton.visibility = VISIBLE
        initChangeCategoryButton(changeCategoryLeastImportantIcon, enabledIconColor, disabledIconColor, ContactCategory.LeastImportant.ordinal)

        when (contact.value!!.contactCategory)
        {
            ContactCategory.MostImportant.ordinal -> changeCategoryMostImportantButton.visibility = GONE
            ContactCategory.Important.ordinal -> changeCategoryImportantButton.visibility = GONE
            ContactCategory.LeastImportant.ordinal -> changeCategoryLeastImportantButton.visibility = GONE
        }
    }

    // Collapses one account view to zero height and detaches it when the animation ends. The panel
    // is re-measured on every frame, so it shrinks along with the view. In the non-full version
    // the add-account button is then restored to the package's colours with new click and touch
    // listeners.
    fun removeAccountView(accountView: MessengerAccountView) {
        val animator = ObjectAnimator.ofInt(
            accountView,
            HeightProperty(),
            accountView.height,
            0
        )
        animator.duration = (context as MainActivity).shortAnimationDuration
        animator.interpolator = DecelerateInterpolator()
        // layoutParams.height is reassigned on every frame so the panel tracks the shrinking child
        // instead of keeping its old height.
        animator.addUpdateListener { animation ->
            messengerExpandedView.measure(0,0)
            val layoutParams = messengerExpandedView.layoutParams
            layoutParams.height = messengerExpandedView.measuredHeight
            messengerExpandedView.layoutParams = layoutParams
        }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                accountView.visibility = GONE
                messengerExpandedAccountsView.removeView(accountView)
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })

        animator.start()

        // After a removal the panel holds one account fewer, so the demo-limit disabled state from
        // setAddMessengerAccountButtonDisabled is lifted here.
        if (!(context as MainActivity).isVersionFull) {
            val backColor = ContextCompat.getColor(context, accountView.messengerPackage.backColorResId)
            val textColor = ContextCompat.getColor(context, accountView.messengerPackage.textColorResId)
            val addButton = findViewById<FrameLayout>(R.id.contact_full_add_messenger_account_button)
            val addTextView = findViewById<TextView>(R.id.contact_full_add_messenger_account_text)
            val addButtonBackgroundView = findViewById<CardView>(R.id.contact_full_add_messenger_account_button_card)

            addButton.background.setColorFilter(backColor, PorterDuff.Mode.SRC_ATOP)
            addTextView.setTextColor(backColor)
            addButtonBackgroundView.setCardBackgroundColor(textColor)
            addButtonBackgroundView.setOnClickListener(AddAccountClickListener(this, addTextView, addButtonBackgroundView, addButton, accountView))

            val cardAnimator = ObjectAnimator.ofFloat(
                addButtonBackgroundView,
                CardElevationProperty(),
                addButtonBackgroundView.cardElevation,
                2 * addButtonBackgroundView.cardElevation
            )

            cardAnimator.duration = (context as MainActivity).shortAnimationDuration

            addButtonBackgroundView.setOnTouchListener(
                AddAccountTouchListener(cardAnimator)
            )
        }
    }

    // Hides all three icons, then shows the one whose ordinal equals the contact's category; any
    // other value leaves none visible.
    internal fun initializeCategoryIcon() {
        categoryIconImportant.visibility = GONE
        categoryIconMostImportant.visibility = GONE
        categoryIconLeastImportant.visibility = GONE

        when (contact.value!!.contactCategory) {
            ContactCategory.Important.ordinal -> categoryIconImportant.visibility = VISIBLE
            ContactCategory.MostImportant.ordinal -> categoryIconMostImportant.visibility = VISIBLE
            ContactCategory.LeastImportant.ordinal -> categoryIconLeastImportant.visibility = VISIBLE
        }
    }

    // observeForever is not tied to a lifecycle, so the matching removeObserver calls in
    // onDetachedFromWindow are what stop updates after detach. If the LiveData already holds a
    // value, observeForever delivers it at once.
    override fun onAttachedToWindow() {
        contact.observeForever(contactObserver)
        (context as MainActivity).viewModel.categorySettingLiveData.observeForever(categorySettingObserver)
        super.onAttachedToWindow()
    }

    // Removes the same observer instances that onAttachedToWindow added; removeObserver matches by
    // instance.
    override fun onDetachedFromWindow() {
        subscriptions.dispose()
        contact.removeObserver(contactObserver)
        val activityViewModel = (context as MainActivity).viewModel
        activityViewModel.categorySettingLiveData.removeObserver(categorySettingObserver)
        super.onDetachedFromWindow()
    }

    // Brings the icon row in line with the contact's accounts. For each known package it finds the
    // package's icon and collects the package's accounts, then queues the icon for adding, queues
    // it for removal, keeps it, or marks the package as missing. The expanded package counts as
    // neither new nor missing, since its icon lives outside the list. The add button is shown last
    // if any package is missing.
    private fun updateMessengerList(contact: ContactRepresentation) {
        // Set to false only when a package has neither an icon nor accounts and is not the
        // expanded one.
        var areAllMessengerPackagesAdded = true

        val addedPackages = ArrayList<MessengerView>()
        val viewsToAdd = ArrayList<MessengerView>()
        val viewsToRemove = ArrayList<MessengerView>()
        for (currentPackage in Packages.getPackages(context)) {
            var messengerView: MessengerView? = null

            for (i in 0 until messengerListView.childCount) {
                // Skips children that are not messenger icons, such as the add button.
                if (messengerListView.getChildAt(i) !is MessengerView) continue
                if ((messengerListView.getChildAt(i) as MessengerView).messengerPackage?.packageName != currentPackage.packageName) continue
                messengerView = messengerListView.getChildAt(i) as MessengerView
                break
            }

            val messengerPackageAccounts = ArrayList<MessengerAccountRepresentation>()

            for (account in contact.accounts) {
                if (account.value!!.packageName != currentPackage.packageName) continue
                messengerPackageAccounts.add(account.value!!)
            }

            // Example: accounts exist only for package A, and A has no icon and is not expanded,
            // so A gets a new icon. Package B has neither, so it is counted as missing and the add
            // button stays visible.
            if (messengerView == null && messengerPackageAccounts.isNotEmpty() && expandedMessengerView?.messengerPackage?.packageName != currentPackage.packageName) {

                val newMessengerView = MessengerView(context, currentPackage)
                newMessengerView.setOnClickListener { expandMessenger(it) }

                viewsToAdd.add(newMessengerView)

            } else if (messengerView != null && messengerPackageAccounts.isEmpty()) {
                // An icon whose package has no accounts left plays the disappear animation;
                // RemoveAnimationListener receives the icon and this view.
                viewsToRemove.add(messengerView)
            } else if (messengerView != null) {
                addedPackages.add(messengerView)
            } else if (expandedMessengerView?.messengerPackage?.packageName != currentPackage.packageName) {
                // A package with neither icon nor accounts that is not expanded means another
                // messenger could still be added.
                areAllMessengerPackagesAdded = false
            }
        }

        for (messengerViewToAdd in viewsToAdd) {
            messengerListView.addView(messengerViewToAdd)
            messengerViewToAdd.animation = AnimationUtils.loadAnimation(context, R.anim.messenger_view_appear_animation)
            messengerViewToAdd.animate()
        }

        for (messengerViewToRemove in viewsToRemove) {

            messengerViewToRemove.animation = AnimationUtils.loadAnimation(context, R.anim.messenger_view_disappear_animation)
            messengerViewToRemove.animation.setAnimationListener(RemoveAnimationListener(messengerViewToRemove, this))
            messengerViewToRemove.animate()
        }

        // Both branches first take the add button out; re-adding it afterwards places it after any
        // icons added above.
        if (areAllMessengerPackagesAdded) {
            messengerListView.removeView(addMessengerButton)
            addMessengerButton.visibility = GONE
        } else {
            messengerListView.removeView(addMessengerButton)
            messengerListView.addView(addMessengerButton)
            addMessengerButton.visibility = VISIBLE
        }

        val cardView: CardView = addMessengerButton.findViewById(R.id.add_messenger_card)

        val startCardElevation = cardView.cardElevation

        // Touch feedback doubles the card elevation, for example 2 to 4, over the short duration.
        val animator = ObjectAnimator.ofFloat(cardView, CardElevationProperty(),
            startCardElevation, 2 * startCardElevation)
        animator.duration = (context as MainActivity).shortAnimationDuration

        // The demo limit counts accounts, not messengers. A non-full version with two accounts,
        // even in one messenger, gets the disabled style and a click that shows the limit text.
        if (!(context as MainActivity).isVersionFull && contact.accounts.size >= 2) {
            cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorDisabled))
            addMessengerButton.setOnClickListener {
                (context as MainActivity).runDemoVersionLimitationDescription(
                    R.string.demo_version_limitation_messenger_count_description
                )
            }
        } else {
            addMessengerButton.setOnClickListener(AddMessengerClickListener(this, contact))
            addMessengerButton.setOnTouchListener(
                AddMessengerTouchListener(
                    animator,
                    cardView,
                    startCardElevation
                )
            )
        }
    }

    // Syncs the panel with the expanded package's accounts and does nothing if no messenger is
    // expanded. If the package has no accounts left, the panel collapses and expandedMessengerView
    // is cleared. Otherwise account views are added for new ids and collapsed for ids that are
    // gone, and the panel animates to its new measured height.
    private fun updateExpandedMessenger(contact: ContactRepresentation) {
        if (expandedMessengerView != null) {
            val expandedMessengerAccounts = contact.accounts
                .filter { a -> a.value?.packageName == expandedMessengerView?.messengerPackage?.packageName }

            if (expandedMessengerAccounts.isEmpty()) {
                ViewAnimator.animateToZeroHeight(messengerExpandedView, (context as MainActivity).regularAnimationDuration,
                    ZeroHeightCallback(messengerExpandedView)
                )
                expandedMessengerView = null
            } else {
                val selectedExpandedAccountsIds = expandedMessengerAccounts.map { t -> t.value!!.id }

                val accountViewList = ArrayList<MessengerAccountView>()
                for (i in 0 until messengerExpandedAccountsView.childCount) {
                    if (messengerExpandedAccountsView.getChildAt(i) is MessengerAccountView) {
                        accountViewList.add(messengerExpandedAccountsView.getChildAt(i) as MessengerAccountView)
                    }
                }

                val elementsToAdd = ArrayList<MessengerAccountView>()
                // A view is dropped when it belongs to the expanded package and its account id is
                // no longer among the contact's accounts.
                val elementsToRemove = accountViewList.filter { e ->
                    e.messengerPackage.packageName == expandedMessengerView?.messengerPackage?.packageName
                            && !selectedExpandedAccountsIds.contains(e.messengerAccount.value!!.id)
                }

                // An account of the expanded package gets a new view only if no view with its id
                // is already in the panel, so repeated updates do not add duplicates.
                for (account in contact.accounts) {
                    if (account.value!!.packageName == expandedMessengerView?.messengerPackage?.packageName) {
                        val existingAccountsIdsList = accountViewList.map { t -> t.messengerAccount.value!!.id }
                        if (!existingAccountsIdsList.contains(account.value!!.id)) {
                            val accountView = MessengerAccountView(context,
                                expandedMessengerView?.messengerPackage!!, account, contact)

                            elementsToAdd.add(accountView)
                        }
                    }
                }

                for (view in elementsToAdd) {
                    messengerExpandedAccountsView.addView(view,messengerExpandedAccountsView.childCount)
                    view.animation = AnimationUtils.loadAnimation(context, R.anim.messenger_account_appear_animation)
                    view.animation.setAnimationListener(AccountAppearAnimationListener(view))
                    view.animate()
                }

                for (view in elementsToRemove) {
                    // Each stale view shrinks to zero height; AccountRemoveAnimatorListener
                    // receives the view and this ContactFullView.
                    val animator = ObjectAnimator.ofInt(view, HeightProperty(), view.height, 0)
                    animator.addListener(AccountRemoveAnimatorListener(view, this@ContactFullView))
                    animator.duration = (context as MainActivity).shortAnimationDuration
                    animator.start()
                }

                // Measured with UNSPECIFIED specs after the new views are added, so the animation
                // runs from the current height to the natural height of the updated contents.
                messengerExpandedView.measure(0,0)

                val animator = ObjectAnimator.ofInt(messengerExpandedView, HeightProperty(),
                    messengerExpandedView.height, messengerExpandedView.measuredHeight)
                animator.duration = (context as MainActivity).shortAnimationDuration
                animator.addListener(ExpandMessengerAnimatorListener(this))
                animator.start()
            }
        }
    }

    // The order matters. updateExpandedMessenger runs before updateMessengerList, so a package
    // whose last account was just removed is first cleared as expanded and then counted as
    // missing, which shows the add button. The category icon and buttons read this.contact.value
    // rather than the parameter.
    internal fun performInitByContact(contact: ContactRepresentation) {
        nameView.text = contact.contactName
        initializeCategoryIcon()
        initializeChangeCategoryButtons()
        updateExpandedMessenger(contact)
        updateMessengerList(contact)
        setNotificationsActive((context as MainActivity).isCategoryActive(contact.contactCategory))
    }

    // Only stores the LiveData; nothing is drawn until the observers react after attach, so this
    // must be called before the view is attached.
    fun initByContact(contact: LiveData<ContactRepresentation>) {
        this.contact = contact
    }

    // Asks for confirmation with the contact's name in the message. On confirm it requests
    // removal, closes the popup, swaps the remove button's listener for a no-op so repeat clicks
    // do nothing, and then calls removeListener.
    private fun onRemoveClick(view: View?) {
        val alertMessageFormat = context.getString(R.string.delete_contact_confirmation_message)
        val alertMessage = String.format(alertMessageFormat, contact.value!!.contactName)
        (context as MainActivity).runConfirmation(alertMessage) {
            val viewModel = (context as MainActivity).viewModel
            viewModel.requestContactRemove(contact.value!!)
            (context as MainActivity).closePopupView()
            removeButton.setOnClickListener(NoOpOnClickListener)
            removeListener()
        }
    }

    // Called once removal is confirmed; does nothing unless the owner replaces it.
    var removeListener: () -> Unit = {}

    // Built once per view, so onAttachedToWindow and onDetachedFromWindow add and remove the same
    // instances.
    private val categorySettingObserver: Observer<String> = CategorySettingObserver(this)
    private val contactObserver: Observer<ContactRepresentation> = ContactObserver(this)

    // Lets ObjectAnimator drive a view's height. get returns the laid-out height, while set writes
    // layoutParams.height and reassigns the params so the view lays out again. A null value
    // throws.
    class HeightProperty : Property<View, Int>(Int::class.javaPrimitiveType!!, "height") {

        override fun get(view: View): Int? {
            return view.height
        }

        override fun set(view: View, value: Int?) {
            val layoutParams = view.layoutParams
            layoutParams.height = value!!
            view.layoutParams = view.layoutParams
        }
    }
}
