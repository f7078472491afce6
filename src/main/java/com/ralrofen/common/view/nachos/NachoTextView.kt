package com.ralrofen.common.view.nachos

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * The comment box: an edit text that can start with a mention ("@name ") added as one block.
 */
class NachoTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    override fun getText(): Editable = super.getText() ?: Editable.Factory.getInstance().newEditable("")

    /** A tag (e.g. "#travel") kept in the text as one block. */
    class Chip(val text: String)

    private val chips = mutableListOf<Chip>()
    private var onChipRemove: ((Chip) -> Unit)? = null
    private var nachoValidator: Any? = null
    private var editChipOnTouch = false

    init {
        // A chip whose text the user deleted is dropped and reported.
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                val gone = chips.filter { !s.toString().contains(it.text) }
                chips.removeAll(gone)
                gone.forEach { onChipRemove?.invoke(it) }
            }
        })
    }

    /** The text without its chips. */
    val rawText: String
        get() = chips.fold(text.toString()) { s, chip -> s.replaceFirst(chip.text, "") }.replace(Regex(" {2,}"), " ")

    /** Appends [chipText] as a chip. */
    fun addChip(chipText: String) {
        if (chipText.isBlank()) return
        val current = text.toString()
        val prefix = if (current.isEmpty() || current.endsWith(" ")) "" else " "
        text.append("$prefix$chipText ")
        chips += Chip(chipText)
    }

    /** Takes chip [chipText] (and the space after it) out of the text. */
    fun removeChip(chipText: String) {
        val chip = chips.firstOrNull { it.text == chipText } ?: return
        chips.remove(chip)
        val current = text.toString()
        val start = current.indexOf(chipText)
        if (start < 0) return
        var end = start + chipText.length
        if (end < current.length && current[end] == ' ') end++
        text.delete(start, end)
    }

    /** Makes [chipText] a chip: the text already there if present, else appended. */
    fun chipify(chipText: String) {
        if (chipText.isBlank() || chips.any { it.text == chipText }) return
        if (text.toString().contains(chipText)) chips += Chip(chipText) else addChip(chipText)
    }

    private var onSelectChange: ((Int, Int) -> Unit)? = null

    /** [listener] gets every change of the caret or selection. */
    fun setOnSelectChangeListener(listener: (Int, Int) -> Unit) {
        onSelectChange = listener
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        onSelectChange?.invoke(selStart, selEnd)
    }

    fun setOnChipRemoveListener(listener: (Chip) -> Unit) {
        onChipRemove = listener
    }

    fun setNachoValidator(validator: Any?) {
        nachoValidator = validator
    }

    fun enableEditChipOnTouch(moveChipToEnd: Boolean, chipifyUnterminatedTokens: Boolean) {
        editChipOnTouch = true
    }

    fun disableEditChipOnTouch() {
        editChipOnTouch = false
    }

    /** Puts [chipText] at the start of the text (once), followed by the text already typed. */
    fun addChipInsertZero(chipText: String) {
        val current = text?.toString().orEmpty()
        if (chipText.isEmpty() || current.startsWith(chipText)) return
        text?.insert(0, chipText)
        chips += Chip(chipText)
    }
}
