package com.privenix.teacher.eval.page.eval

import com.privenix.teacher.domain.WholeTaskScore

/**
 * What the whole-task score dialog confirmed for a submit click: the score and whether the words
 * were clear. outer is the click's answer to the dialog, whose outer is the [SubmitClickListener]
 * (and through it the page).
 */
internal class SubmitConfirm(val outer: ScoreNext, val wholeScore: WholeTaskScore, val isWordsClear: Boolean) {
    /** The submit click's answer to the score dialog. */
    class ScoreNext(val outer: SubmitClickListener)
}
