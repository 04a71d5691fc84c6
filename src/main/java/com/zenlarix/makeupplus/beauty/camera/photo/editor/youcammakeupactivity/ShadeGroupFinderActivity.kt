/*
 * Screen that takes a hex start colour, an optional distance limit and a makeup feature, then
 * lists that feature's palettes grouped around the colour. onCreate wires the inputs: the colour
 * field drives a live preview swatch, Done on the distance field triggers the execute button, and
 * the spinner is filled from Feature display names. Each execute runs findShadeGroup, which chains
 * the helper classes of this package in Rx and shows the count and palettes, or a message, on the
 * main thread.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.core.BaseVenus
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.core.VenusModelManager
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.shadefinder.ShadeGroupAdapter
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter
import com.pf.common.AppContext
import com.pf.common.utility.Log
import com.pf.ymk.model.BeautyMode
import io.reactivex.Single
import w.RoundedColorView

class ShadeGroupFinderActivity : BaseFragmentActivity() {

    companion object {

    }

    /**
     * Fetched on first use; onCreate initializes it and onDestroy releases it, so those two calls
     * bracket the activity's life.
     */
    private val venus: BaseVenus by lazy {
        return@lazy VenusModelManager.getModel()
    }

    /**
     * Like the other view fields below, resolved lazily by findViewById, so none may be read
     * before setContentView runs in onCreate.
     */
    private val colorCodeEditText: EditText by lazy {
        return@lazy findViewById<View>(R.id.colorCodeEditText) as EditText
    }

    private val hexColorView: RoundedColorView by lazy {
        return@lazy findViewById<View>(R.id.hexColorView) as RoundedColorView
    }

    private val distanceThresholdEditText: EditText by lazy {
        return@lazy findViewById<View>(R.id.distanceThresholdEditText) as EditText
    }

    private val featureSpinner: Spinner by lazy {
        return@lazy findViewById<View>(R.id.featureSpinner) as Spinner
    }

    private val executeButton: Button by lazy {
        return@lazy findViewById<View>(R.id.executeButton) as Button
    }

    private val resultTextView: TextView by lazy {
        return@lazy findViewById<View>(R.id.resultTextView) as TextView
    }

    private val paletteRecyclerView: RecyclerView by lazy {
        return@lazy findViewById<View>(R.id.paletteRecyclerView) as RecyclerView
    }

    private val backButton: ImageView by lazy {
        return@lazy findViewById<View>(R.id.backButton) as ImageView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shade_group_finder)

        venus.initialize()

        val hexKeyListener = HexKeyListener()
        // Setting filters replaces any existing ones: the hex listener strips non-hex characters
        // from typed or pasted text and the length filter caps it at six digits, RRGGBB.
        colorCodeEditText.filters = arrayOf(hexKeyListener, InputFilter.LengthFilter(6))
        colorCodeEditText.keyListener = hexKeyListener
        colorCodeEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Parses the text as hex and forces an opaque alpha byte, e.g. "ff0000" gives
                // 0xFFFF0000; empty or unparsable text shows opaque black.
                val color = s?.toString()?.toIntOrNull(16)?.let {
                    return@let it or 0xFF000000.toInt()
                } ?: 0xFF000000.toInt()
                hexColorView.setColor(color)
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        // Matches the empty-field fallback, so the swatch is opaque black before anything is
        // typed.
        hexColorView.setColor(0xFF000000.toInt())

        // Only Done is handled: it hides the keyboard and takes the same path as tapping execute,
        // returning true to consume the action; other actions return false so default handling
        // applies.
        distanceThresholdEditText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val immService = AppContext.get().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                immService.hideSoftInputFromWindow(v.windowToken, 0)

                executeButton.performClick()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        // The spinner holds exactly the display names in enum order, which fromDisplayName later
        // maps back to a constant.
        val names = Feature.values().map { return@map it.displayName }.toTypedArray()
        val adapter = ArrayAdapter(this, R.layout.item_spinner_shade_group_finder, names)
        featureSpinner.adapter = adapter

        executeButton.setOnClickListener {
            paletteRecyclerView.requestFocus()

            findShadeGroup()
        }

        paletteRecyclerView.addItemDecoration(ShadeGroupAdapter.ShadeSpacingDecoration())

        backButton.setOnClickListener { finish() }
    }

    @SuppressLint("SetTextI18n")
    private fun findShadeGroup() {
        // Created per query and closed by doFinally when the chain succeeds, fails or is disposed.
        val debugVenus = createDefaultSession()
        // Clears the previous result so nothing stale shows while the new query runs.
        resultTextView.text = ""
        paletteRecyclerView.adapter = null

        // No alpha is added here, so "ff0000" is passed as 0x00FF0000; an empty or unparsable
        // field falls back to opaque black.
        val startColor = colorCodeEditText.text.toString().toIntOrNull(16) ?: 0xFF000000.toInt()
        // An empty or unparsable threshold means no limit, since every finite distance is at most
        // Float.MAX_VALUE.
        val maxDistance = distanceThresholdEditText.text.toString().toFloatOrNull() ?: Float.MAX_VALUE
        val featureName = featureSpinner.selectedItem as String

        // Load the feature's palettes, group them around the start color and keep those within the distance
        val subscription = Single.fromCallable(FeatureShadesCallable(Feature.fromDisplayName(featureName)))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.computation())
                .map(ShadeListMapper)
                .map(ShadeGroupingMapper(startColor))
                .flattenAsObservable(io.reactivex.internal.functions.Functions.identity())
                .filter(MaxDistancePredicate(maxDistance))
                .map(ShadeItemMapper)
                .toList()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(debugVenus::close)
                .subscribe({ list ->
                    if (list.isNotEmpty()) {
                        // Shows how many palettes passed the distance filter.
                        resultTextView.text = list.size.toString()
                        paletteRecyclerView.adapter = ShadeGroupAdapter(this, list)
                    } else {
                        // An empty list, e.g. every palette beyond the threshold, gets a text
                        // message and leaves the adapter null.
                        resultTextView.text = "No data."
                    }
                }, { e ->
                    resultTextView.text = "Get data failed."
                    // Failures in lookup, conversion or grouping arrive here on the main thread
                    // and are logged with their exception.
                    Log.e("ShadeGroupFinderActivity", "Get data failed.", e)

                })

        addDisposable(subscription)
    }

    override fun onDestroy() {
        venus.release()

        super.onDestroy()
    }

    /**
     * Each constant pairs a spinner label with the product IDs to search; displayName is both
     * label and lookup key, so labels must stay distinct, as fromDisplayName returns the first
     * match.
     */
    enum class Feature(val displayName: String) {
        LIPSTICK("Lipstick") {
            // IDs from getFeatureIDs followed by every two-colour lipstick palette; plain list
            // concatenation keeps any duplicates.
            override fun itemIds() = PanelDataCenter.getFeatureIDs(BeautyMode.LIP_STICK, 1) + PanelDataCenter.getAllTwoColorLipstickPalettes()
        },
        FOUNDATION("Foundation") {
            override fun itemIds() = PanelDataCenter.getFeatureIDs(BeautyMode.SKIN_TONER, 1)
        },
        BLUSH("Blush") {
            override fun itemIds() = PanelDataCenter.getFeatureIDs(BeautyMode.BLUSH, 1)
        },
        EYE_SHADOW("Eye shadow") {
            // Concatenates the ID lists for arguments 1 through 5, in that order, into one list.
            override fun itemIds() = (1..5).map { return@map PanelDataCenter.getFeatureIDs(BeautyMode.EYE_SHADOW, it) }.flatten()
        },
        EYELASHES("Eyelashes") {
            override fun itemIds() = PanelDataCenter.getFeatureIDs(BeautyMode.EYE_LASHES, 1)
        },
        EYELINER("Eyeliner") {
            override fun itemIds() = PanelDataCenter.getFeatureIDs(BeautyMode.EYE_LINES, 1)
        },
        HAIR_COLOR("Hair color") {
            override fun itemIds() = (1..2).map { return@map PanelDataCenter.getFeatureIDs(BeautyMode.HAIR_DYE, it) }.flatten()
        };

        abstract fun itemIds(): List<String>

        companion object {
            // Exact, case-sensitive match on displayName; an unknown name throws
            // IllegalArgumentException.
            fun fromDisplayName(displayName: String): Feature {
                return values().find { it ->
                    it.displayName == displayName
                } ?: throw IllegalArgumentException("No enum constant for display name=$displayName.")
            }
        }
    }
}
