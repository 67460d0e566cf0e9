/*
 * Runs one no-argument action chosen by the integer id given at construction, casting the receiver
 * to the type that id expects, so a single class serves as the callback for several screens. Ids
 * 0, 3 and 4 are the patience table's OK press, Back and held OK; 9 to 11 drive Twenty48Ui; the
 * others call finish on an activity. A receiver of the wrong type for its id throws
 * ClassCastException. The patience branches read and write PatienceUi's phase, held card and
 * focus, then call changed and afterMove so each move is saved and checked for a win or an
 * auto-finish.
 */
package au.melnerix.tv

internal class PatienceUiOnKey2(private val id: Int, private val receiver: Any) : () -> Unit {
    override fun invoke() {
        when (id) {
            0 -> {
                val u = receiver as PatienceUi
                when (u.phase) {
                    PatiencePhase.MENU -> u.menu.ok(u.menuRows())
                    PatiencePhase.PAUSED, PatiencePhase.WON -> u.panel.ok(u.panelRows())
                    PatiencePhase.AUTO -> {}
                    PatiencePhase.PLAYING -> {
                        val sounds = u.sounds
                        val g = u.game ?: return
                        val holding = u.held
                        // Focus 0 is the stock: with nothing held, OK draws or recycles instead of
                        // picking up, and a snapshot is pushed first so undo can restore the
                        // board.
                        if (holding == null && u.focus == 0) {
                            if (g.stock.isEmpty() && g.waste.isEmpty()) {
                                sounds.nope() // nothing to cycle
                                return
                            }
                            g.history.addLast(g.snapshot())
                            // History is capped at 300 snapshots; past that, the oldest one is
                            // dropped.
                            if (g.history.size > 300) g.history.removeFirst()
                            if (g.stock.isEmpty()) {
                                // Reversing keeps the draw order: cards drawn A, B, C leave the
                                // waste as [A, B, C], the stock becomes [C, B, A], and A is drawn
                                // first again from the end.
                                g.stock.addAll(g.waste.asReversed()) // stock empty: the waste turns over
                                g.waste.clear()
                            } else {
                                // minOf stops at what is left, so with draw three and two cards in
                                // the stock only two are moved.
                                repeat(minOf(g.drawCount, g.stock.size)) {
                                    g.waste.add(g.stock.removeAt(g.stock.lastIndex))
                                }
                            }
                            g.moves++
                            sounds.move()
                            u.focusIdx = 0
                            u.changed()
                            return
                        }
                        if (holding == null) {
                            // On a column the card under the cursor is taken, so a run can be
                            // lifted from mid-column; elsewhere only the top card can be.
                            val i = if (u.focus in 6..12) u.focusIdx else g.pile(u.focus).lastIndex
                            if (g.runAt(u.focus, i) != null) {
                                u.held = u.focus
                                u.heldIdx = i
                                sounds.pick()
                            } else {
                                sounds.nope()
                            }
                        } else if (holding == u.focus || u.focus == 0) {
                            // Pressing on the pile the card came from, or on the stock, cancels
                            // the pick-up.
                            u.held = null // set it back down
                            sounds.move()
                        } else if (g.move(holding, u.heldIdx, u.focus)) {
                            u.held = null
                            u.focusOn(u.focus) // drop the cursor on the card that landed
                            sounds.good()
                            u.changed()
                            u.afterMove()
                        } else {
                            sounds.nope()
                        }
                    }
                }
            }
            1 -> (receiver as PaperRoundActivity).finish()
            2 -> (receiver as PatienceActivity).finish()
            3 -> {
                val u = receiver as PatienceUi
                when (u.phase) {
                    PatiencePhase.MENU -> u.onExit()
                    PatiencePhase.PLAYING -> if (u.held != null) {
                        u.held = null // let go of the card first
                    } else u.apply {
                        panel.idx = 0
                        phase = PatiencePhase.PAUSED
                    }
                    PatiencePhase.AUTO -> {}
                    PatiencePhase.PAUSED, PatiencePhase.WON -> u.apply {
                        held = null
                        menu.idx = 0
                        phase = PatiencePhase.MENU
                    }
                }
            }
            4 -> {
                val u = receiver as PatienceUi
                val sounds = u.sounds
                val g = u.game ?: return
                if (u.phase != PatiencePhase.PLAYING) return
                // The pile acted on is the held one if a card is in hand, otherwise the focused
                // one.
                val one = u.held ?: u.focus
                // A held OK on the stock with nothing in hand undoes the last move.
                if (u.held == null && u.focus == 0) u.undo()
                else if (u.held == null || u.heldIdx == g.pile(one).lastIndex) {
                    // With nothing held, a column sends a card home only when the cursor is on its
                    // last card.
                    if (u.held == null && u.focus in 6..12 && u.focusIdx != g.pile(u.focus).lastIndex) {
                        sounds.nope()
                        return
                    }
                    val target = g.foundationFor(one)
                    if (target != null && g.move(one, g.pile(one).lastIndex, target)) {
                        u.held = null
                        u.focusOn(u.focus)
                        sounds.good()
                        u.changed()
                        u.afterMove()
                    } else sounds.nope()
                } else sounds.nope() // a card can't leave from the middle of the pile
            }
            5 -> (receiver as RiverRunActivity).finish()
            6 -> (receiver as SnakeActivity).finish()
            7 -> (receiver as SudokuActivity).finish()
            8 -> (receiver as Twenty48Activity).finish()
            9 -> {
                receiver as Twenty48Ui
                when (receiver.phase) {
                    Twenty48Phase.MENU -> receiver.onExit()
                    Twenty48Phase.PLAYING -> {
                        receiver.panel.idx = 0
                        receiver.phase = Twenty48Phase.PAUSED
                    }

                    else -> receiver.toMenu()
                }
            }
            10 -> {
                val u = receiver as Twenty48Ui
                when (u.phase) {
                    Twenty48Phase.MENU -> u.menu.ok(u.menuRows())
                    Twenty48Phase.PLAYING -> {}
                    else -> u.panel.ok(u.panelRows())
                }
            }
            11 -> {
                receiver as Twenty48Ui
                // Undo is allowed after game over too, and it always puts the game back into
                // PLAYING.
                if (receiver.phase == Twenty48Phase.PLAYING || receiver.phase == Twenty48Phase.OVER) {
                    receiver.undo()
                    receiver.phase = Twenty48Phase.PLAYING
                }
            }
            else -> (receiver as WordGuessActivity).finish()
        }
    }
}
