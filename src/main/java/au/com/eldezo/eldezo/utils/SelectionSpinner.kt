/*
 * A spinner that opens its choices in an AlertDialog instead of a dropdown, in single or multi
 * mode set from an XML attribute. _items and mSelection are parallel arrays, one tick flag per
 * item. The internal adapter holds one string that summarises the ticked items. setItems fills
 * both arrays, and performClick builds the dialog from them. Dialog clicks update mSelection and
 * the summary, and dismissal or the positive button reports the result to the listeners. setItems
 * must run before performClick.
 */
package au.com.eldezo.eldezo.utils

import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import android.widget.ArrayAdapter
import android.widget.SpinnerAdapter

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSpinner

import au.com.eldezo.eldezo.R

import java.util.LinkedList

class SelectionSpinner : AppCompatSpinner, DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnClickListener {
    private var onConfirmListener: OnConfirmListener? = null
    private var onSelectListener: OnSelectListener? = null
    private var spinnerMode = SpinnerMode.SINGLE
    private var simpleAdapter: ArrayAdapter<String>
    private val title: String?
    private val positiveButton: String?
    private val negativeButton: String?
    private var _items: Array<String>? = null
    /**
     * Holds one tick flag per entry of _items and is replaced on every setItems call.
     */
    private var mSelection: BooleanArray? = null
    private var selectedItemStringLength = 0

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

        val typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SelectionSpinner);
        // The integer indexes SpinnerMode in declaration order, so 0 is SINGLE and 1 is MULTI.
        // MULTI is the default when the attribute is unset. Any value outside 0..1 throws
        // ArrayIndexOutOfBoundsException.
        spinnerMode = SpinnerMode.values()[typedArray.getInt(R.styleable.SelectionSpinner_mode, 1)]
        title = typedArray.getString(R.styleable.SelectionSpinner_title)
        positiveButton = typedArray.getString(R.styleable.SelectionSpinner_positiveButton)
        negativeButton = typedArray.getString(R.styleable.SelectionSpinner_negativeButton)

        simpleAdapter = ArrayAdapter(context, R.layout.spinner_item);
        typedArray.recycle();
        // Calls the super method because this class's own setAdapter override throws.
        super.setAdapter(simpleAdapter)
    }

    /**
     * Joins the selected items with " & ". For example, items [A, B, C] with A and C ticked give
     * "A & C". Also records that length in selectedItemStringLength.
     */
    private fun buildSelectedItemString(): String {
        val sb = StringBuilder()
        var foundOne = false
        _items?.indices?.let { indices ->
            for (i in indices) {
                if (mSelection?.get(i) == true) {
                    if (foundOne) {
                        sb.append(" & ")
                    }
                    foundOne = true
                    _items?.get(i)?.let { sb.append(it) }
                }
            }
            selectedItemStringLength = sb.length
        }
        return sb.toString()
    }

    /**
     * Gives the ticked indices in ascending order, and an empty list before any items are set.
     */
    private val selectedIndices: List<Int>
        get() {
            val selection: MutableList<Int> = LinkedList()
            val indices = _items?.indices ?: return selection
            for (i in indices) {
                if (mSelection?.get(i) == true) {
                    selection.add(i)
                }
            }
            return selection
        }
    /**
     * Uses the same " & " join as buildSelectedItemString but does not record the length.
     */
    private val selectedItemsAsString: String
        get() {
            val sb = StringBuilder()
            var foundOne = false
            _items?.indices?.let { indices ->
                for (i in indices) {
                    if (mSelection?.get(i) == true) {
                        if (foundOne) {
                            sb.append(" & ")
                        }
                        foundOne = true
                        _items?.get(i)?.let { sb.append(it) }
                    }
                }
            }
            return sb.toString()
        }

    fun addOnConfirmListener(onConfirmListener: OnConfirmListener?) {
        this.onConfirmListener = onConfirmListener
    }

    fun addOnSelectListener(onSelectListener: OnSelectListener?) {
        this.onSelectListener = onSelectListener
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (this.onConfirmListener != null) {
                // Reports only the lowest selected index, and nothing when none is ticked.
                selectedIndices.firstOrNull()?.let { this.onConfirmListener!!.onConfirm(it) }
            }
        }
    }

    override fun onClick(dialog: DialogInterface, which: Int, isChecked: Boolean) {
        // Does nothing until setItems has created mSelection. With nothing ticked, the summary
        // falls back to "Tap to select".
        mSelection?.let {
            if (which >= it.size) {
                throw IllegalArgumentException("Argument 'which' is out of bounds")
            }
            it[which] = isChecked
            simpleAdapter.clear()
            val text = if (buildSelectedItemString().isNotEmpty()) buildSelectedItemString() else "Tap to select"
            simpleAdapter.add(text)
        }
    }

    override fun performClick(): Boolean {
        val builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        if (spinnerMode == SpinnerMode.MULTI) {
            builder.setMultiChoiceItems(_items, mSelection, this)
        } else {
            // Preselects the first ticked index. This throws IndexOutOfBoundsException when no
            // item is ticked, for example if no items have been set.
            builder.setSingleChoiceItems(_items, selectedIndices[0], this)
        }
        builder.setOnDismissListener {
            if (this.onSelectListener != null) {
                this.onSelectListener!!.onItemsSelected(selectedIndices)
            }
        }
        if (this.title != null) {
            builder.setTitle(this.title)
        }
        if (this.positiveButton != null) {
            builder.setPositiveButton(this.positiveButton, this)
            // Once a positive button exists, dismissal no longer reaches OnSelectListener. Only
            // OnConfirmListener hears the result, through the positive button.
            builder.setOnDismissListener(null)
        }
        if (this.negativeButton != null) {
            builder.setNegativeButton(this.negativeButton, this)
        }
        val dialog = builder.create()

        if (spinnerMode == SpinnerMode.SINGLE) {
            // Single-mode taps go straight to setSelection, which unticks every other item and
            // rewrites the summary.
            dialog.listView.setOnItemClickListener { _, _, i, _ -> setSelection(i) }
        }

        dialog.show()
        return true
    }

    override fun setAdapter(adapter: SpinnerAdapter) {
        throw RuntimeException("setAdapter is not supported by MultiSelectSpinner.")
    }

    /**
     * Ticks every item, so items [A, B] start with the summary "A & B".
     */
    fun setItems(items: MutableList<String>) {
        _items = items.toTypedArray()
        mSelection = BooleanArray(_items?.size ?: 0)
        simpleAdapter.clear()
        mSelection?.fill(true)
        simpleAdapter.add(selectedItemsAsString)
    }

    /**
     * The summary starts as the first item even in MULTI mode, where nothing is ticked. An empty
     * array throws at get(0).
     */
    fun setItems(items: Array<String>?) {
        _items = items
        mSelection = BooleanArray(_items?.size ?: 0)
        simpleAdapter.clear()
        simpleAdapter.add(_items?.get(0))
        mSelection?.fill(false)
        if (spinnerMode == SpinnerMode.SINGLE) {
            mSelection?.set(0, true)
        }
    }

    override fun setSelection(index: Int) {
        mSelection?.let {
            for (i in it.indices) {
                it[i] = false
            }
            // All flags are cleared before this check, so an out-of-range index throws with every
            // item left unticked.
            if (index < 0 || index >= it.size) {
                throw IllegalArgumentException("Index $index is out of bounds.")
            }
            it[index] = true
        }
        simpleAdapter.clear()
        simpleAdapter.add(buildSelectedItemString())
    }

    interface OnConfirmListener {
        /**
         * Receives the lowest ticked index when the positive button is pressed.
         */
        fun onConfirm(selectedIndex: Int)
    }

    interface OnSelectListener {
        fun onItemsSelected(selectedIndexes: List<Int>?)
    }

    private enum class SpinnerMode {
        SINGLE, MULTI
    }
}
