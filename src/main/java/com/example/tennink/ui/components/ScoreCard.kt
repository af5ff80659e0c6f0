/*
 * Renders one side's tennis score card and passes every score change up to the caller instead of
 * holding the score itself. ScoreCard lays out the name and serve marker, set and game pills, a
 * large animated score, and minus, plus and fault buttons. Each button calls onAdj with a category
 * string and a delta of one or minus one, or calls onFaultClick. Tapping a StatPill stores its
 * label and window bounds in the card's editingStat, which makes that pill show
 * FloatingEditToolbar anchored to those bounds; the toolbar clears editingStat through onStopEdit
 * when it closes. Press state from collectIsPressedAsState drives the button width, corner and
 * scale animations.
 */
package com.example.tennink.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.SportsTennis
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay

/**
 * Holds no score state of its own, only which pill is being edited plus animation state. The
 * caller owns score, sets, points and the serve flags, and must pass back new values after onAdj
 * or onFaultClick before the display changes. onAdj receives "SET", "GAME" or "POINT" with a delta
 * of 1 or -1. readOnly hides every button and disables pill editing.
 */
@Composable
fun ScoreCard(
    name: String,
    score: Int,
    sets: Int,
    points: Int,
    isPointsMode: Boolean,
    isHome: Boolean,
    isTiebreak: Boolean,
    isServing: Boolean = false,
    isSecondServe: Boolean = false,
    onFaultClick: () -> Unit = {},
    onHaptic: () -> Unit = {},
    teamColor: Color,
    anims: Boolean,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
    onAdj: (String, Int) -> Unit
) {
    // Home and away cards get different surface container tones; teamColor is applied separately
    // to the score, icons, pills and the plus button.
    val cardColor = if (isHome) MaterialTheme.colorScheme.surfaceContainerHigh 
              else MaterialTheme.colorScheme.surfaceContainer

    // Adjustment Popup State (Local to the card)
    var editingStat by remember { mutableStateOf<Pair<String, IntRect>?>(null) }

    Card(
        modifier = modifier.fillMaxHeight(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = cardColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // --- Player Identity ---
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(32.dp),
                contentAlignment = Alignment.Center
            ) {
                // Only the name carries a weight, with fill = false, so a long name shrinks and
                // ends in an ellipsis while the serve icon keeps its room and the pair stays
                // centred.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Uppercased at display time only; the name passed in is left as it is.
                    Text(
                        text = name.uppercase(),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        modifier = Modifier.weight(1f, fill = false),
                        textAlign = TextAlign.Center
                    )
                    
                    // The serve icon appears only for the serving side and is tinted with the team
                    // color.
                    if (isServing) {
                        Spacer(modifier = Modifier.width(6.dp))
                        Icon(
                            imageVector = Icons.Rounded.SportsTennis,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = teamColor
                        )
                    }
                }
            }
            
            Spacer(modifier = Modifier.height(12.dp))

            // --- Sets (Top) ---
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // editingStat is a single shared value, so opening one pill's toolbar closes the
                // other pill's toolbar on this card. The key is the label "SETS", while onAdj is
                // called with "SET". The sets pill is tinted only once at least one set is won, so
                // zero sets shows in neutral colors.
                StatPill(
                    label = "SETS", value = sets, color = teamColor,
                    highlight = sets > 0, readOnly = readOnly,
                    isEditing = editingStat?.first == "SETS",
                    modifier = Modifier.weight(1f),
                    onStartEdit = { bounds -> editingStat = "SETS" to bounds },
                    onStopEdit = { editingStat = null },
                    onAdjust = { onAdj("SET", it) }
                )
                // Games get their own pill only in points mode; otherwise games are the big number
                // below, and a pill would repeat it.
                if (isPointsMode) {
                    StatPill(
                        label = "GAMES", value = score, color = teamColor,
                        highlight = true, readOnly = readOnly,
                        isEditing = editingStat?.first == "GAMES",
                        modifier = Modifier.weight(1f),
                        onStartEdit = { bounds -> editingStat = "GAMES" to bounds },
                        onStopEdit = { editingStat = null },
                        onAdjust = { onAdj("GAME", it) }
                    )
                }
            }

            // This spacer and the one after the score share the leftover height equally, which
            // centres the main score between the pills and the controls.
            Spacer(modifier = Modifier.weight(1f))
            
            // --- Main Display ---
            val displayScore = if (isPointsMode) points else score
            // In points mode the big number is the current game's points; otherwise it is score,
            // the games count.
            Box(contentAlignment = Alignment.Center) {
                if (anims) {
                    // The direction depends on whether the value rose. Going from 2 to 3, the new
                    // text slides in from half its height below while the old text slides up and
                    // out; a drop from 3 to 2 reverses both, so the motion follows the direction
                    // of the change.
                    AnimatedContent(
                        targetState = displayScore,
                        transitionSpec = {
                            if (targetState > initialState) {
                                (slideInVertically { height -> height / 2 } + fadeIn()) togetherWith
                                        (slideOutVertically { height -> -height / 2 } + fadeOut())
                            } else {
                                (slideInVertically { height -> -height / 2 } + fadeIn()) togetherWith
                                        (slideOutVertically { height -> height / 2 } + fadeOut())
                            }
                        },
                        label = "DirectionalScore"
                    ) { currentVal ->
                        val text = if (!isPointsMode || isTiebreak) currentVal.toString() else {
                            // Tennis point labels: 0 to 4 map to 0, 15, 30, 40 and Ad, so 3 shows
                            // "40"; any other value shows empty text. Tiebreaks and games mode
                            // skip this mapping and show the raw count.
                            when (currentVal) {
                                0 -> "0"
                                1 -> "15"
                                2 -> "30"
                                3 -> "40"
                                4 -> "Ad"
                                else -> ""
                            }
                        }
                        // "Ad" is wider than the two-digit labels, so it drops from 88 to 72 sp.
                        // The tnum feature requests tabular digits, so numbers keep a constant
                        // width as they change.
                        Text(
                            text = text,
                            fontSize = if (text == "Ad") 72.sp else 88.sp,
                            lineHeight = if (text == "Ad") 72.sp else 88.sp,
                            fontWeight = FontWeight.Black,
                            color = teamColor,
                            style = LocalTextStyle.current.copy(
                                fontFeatureSettings = "tnum"
                            )
                        )
                    }
                } else {
                    // Same mapping and styling as the animated branch; change both together so
                    // that turning anims off never changes what is shown.
                    val text = if (!isPointsMode || isTiebreak) displayScore.toString() else {
                        when (displayScore) {
                            0 -> "0"
                            1 -> "15"
                            2 -> "30"
                            3 -> "40"
                            4 -> "Ad"
                            else -> ""
                        }
                    }
                    Text(
                        text = text,
                        fontSize = if (text == "Ad") 72.sp else 88.sp,
                        lineHeight = if (text == "Ad") 72.sp else 88.sp,
                        fontWeight = FontWeight.Black,
                        color = teamColor,
                        style = LocalTextStyle.current.copy(
                            fontFeatureSettings = "tnum"
                        )
                    )
                }
            }

            Spacer(modifier = Modifier.weight(1f))

            // --- Controls ---
            if (!readOnly) {
                // Each button has its own interaction source, so its press state can be read here
                // and drive only its own animations.
                val minusInteractionSource = remember { MutableInteractionSource() }
                val plusInteractionSource = remember { MutableInteractionSource() }
                
                val isMinusPressed by minusInteractionSource.collectIsPressedAsState()
                val isPlusPressed by plusInteractionSource.collectIsPressedAsState()

                // Minus width is 64 dp at rest, 76 dp while pressed and 52 dp while plus is
                // pressed. The plus button takes the rest of the row by weight, so it loses 12 dp
                // when minus is pressed and gains 12 dp when it is pressed itself. A damping ratio
                // of 0.5 gives a visible overshoot.
                val minusFlex by animateDpAsState(
                    targetValue = if (isMinusPressed) 76.dp else if (isPlusPressed) 52.dp else 64.dp,
                    label = "subtleBouncyWidth",
                    animationSpec = spring(dampingRatio = 0.5f, stiffness = 1000f)
                )

                // Corner radius: default 16.dp -> pressed 4.dp
                val minusCorner by animateDpAsState(
                    targetValue = if (isMinusPressed) 4.dp else 16.dp,
                    label = "minusCorner"
                )
                val plusCorner by animateDpAsState(
                    targetValue = if (isPlusPressed) 4.dp else 16.dp,
                    label = "plusCorner"
                )

                // Scale animation for icons: Pressed -> larger
                val minusIconScale by animateFloatAsState(targetValue = if (isMinusPressed) 1.25f else 1f)
                // Only the icons scale. The button bounds stay fixed, so the row layout does not
                // shift.
                val plusIconScale by animateFloatAsState(targetValue = if (isPlusPressed) 1.25f else 1f)

                // A zero minimum interactive size stops Material from padding the buttons up to
                // its touch-target minimum, so they fill the 48 dp row exactly.
                CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        TooltipWrapper(
                            text = if (isPointsMode) "Subtract Point" else "Subtract Game",
                            modifier = Modifier
                                .width(minusFlex)
                                .fillMaxHeight()
                        ) {
                            // The category follows the mode: "POINT" in points mode, "GAME"
                            // otherwise. onHaptic runs before onAdj on every tap.
                            FilledTonalButton(
                                onClick = { onHaptic(); onAdj(if (isPointsMode) "POINT" else "GAME", -1) },
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(0.dp),
                                shape = RoundedCornerShape(minusCorner),
                                interactionSource = minusInteractionSource
                            ) {
                                Icon(
                                    Icons.Rounded.Remove, 
                                    null, 
                                    modifier = Modifier.scale(minusIconScale)
                                )
                            }
                        }
                        // The plus button is the wider, team-colored main action; its width is
                        // whatever the minus button leaves over.
                        TooltipWrapper(
                            text = if (isPointsMode) "Add Point" else "Add Game",
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                        ) {
                            Button(
                                onClick = { onHaptic(); onAdj(if (isPointsMode) "POINT" else "GAME", 1) },
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(0.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = teamColor),
                                shape = RoundedCornerShape(plusCorner),
                                interactionSource = plusInteractionSource
                            ) {
                                Icon(
                                    Icons.Rounded.Add, 
                                    null, 
                                    modifier = Modifier
                                        .size(28.dp)
                                        .scale(plusIconScale)
                                )
                            }
                        }
                    }
                }

                // Only the serving side gets the fault button; isSecondServe switches its label,
                // tooltip and colors to the double fault form.
                if (isServing) {
                    val faultInteractionSource = remember { MutableInteractionSource() }
                    val isFaultPressed by faultInteractionSource.collectIsPressedAsState()
                    
                    // While pressed, the button shrinks to 95 percent, its text grows to 115
                    // percent and its corners tighten from 12 to 4 dp.
                    val faultScale by animateFloatAsState(if (isFaultPressed) 0.95f else 1f)
                    val faultCorner by animateDpAsState(if (isFaultPressed) 4.dp else 12.dp)
                    val faultTextScale by animateFloatAsState(if (isFaultPressed) 1.15f else 1f)
                    
                    // Stronger fault colors on the second serve
                    val tonalContainer = if (isSecondServe) MaterialTheme.colorScheme.error 
                                        else MaterialTheme.colorScheme.errorContainer
                    val tonalContent = if (isSecondServe) MaterialTheme.colorScheme.onError 
                                        else MaterialTheme.colorScheme.onErrorContainer

                    // The colors animate, so a change of isSecondServe fades between the error
                    // tones instead of jumping.
                    val containerColor by animateColorAsState(tonalContainer, label = "faultContainerColor")
                    val contentColor by animateColorAsState(tonalContent, label = "faultContentColor")

                    // This 8 dp gap plus the 40 dp button adds up to the 48 dp used in the
                    // non-serving branch.
                    Spacer(modifier = Modifier.height(8.dp))
                    TooltipWrapper(
                        text = if (isSecondServe) "Register Double Fault" else "Register Service Fault"
                    ) {
                        FilledTonalButton(
                            onClick = { onHaptic(); onFaultClick() },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(40.dp)
                                .scale(faultScale),
                            shape = RoundedCornerShape(faultCorner),
                            colors = ButtonDefaults.filledTonalButtonColors(
                                containerColor = containerColor,
                                contentColor = contentColor
                            ),
                            contentPadding = PaddingValues(0.dp),
                            interactionSource = faultInteractionSource
                        ) {
                            Text(
                                text = if (isSecondServe) "DOUBLE FAULT" else "FAULT",
                                fontSize = 12.sp,
                                fontWeight = FontWeight.ExtraBold,
                                letterSpacing = 1.sp,
                                modifier = Modifier.scale(faultTextScale) // Scale text up on press
                            )
                        }
                    }
                } else {
                    // 48 dp matches the 8 dp spacer plus the 40 dp fault button, so the controls
                    // take the same height whether or not this side serves, and the weighted
                    // spacers above keep the score in place when the serve changes hands.
                    Spacer(modifier = Modifier.height(48.dp))
                }
            } else {
                // Read-only cards have no controls, only a small bottom margin.
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }
}

/**
 * Turns the source's interaction stream into a Boolean state: Press sets it true, Release or
 * Cancel sets it false, and other interaction types are ignored. Collection runs while the caller
 * is in composition and restarts if the receiver changes; the state itself is remembered without a
 * key.
 */
@Composable
fun InteractionSource.collectIsPressedAsState(): State<Boolean> {
    val isPressed = remember { mutableStateOf(false) }

    LaunchedEffect(this) {
        interactions.collect { interaction ->
            when (interaction) {
                is PressInteraction.Press -> isPressed.value = true
                is PressInteraction.Release -> isPressed.value = false
                is PressInteraction.Cancel -> isPressed.value = false
            }
        }
    }

    // Returned as State, so callers read it with by delegation and recompose when it changes.
    return isPressed
}

/**
 * A tappable pill showing one count with its label. It briefly pops when the value rises, hands
 * its window bounds to onStartEdit when tapped, and hosts the edit toolbar while isEditing is
 * true.
 */
@Composable
private fun StatPill(
    label: String, value: Int, color: Color, highlight: Boolean, readOnly: Boolean,
    isEditing: Boolean, modifier: Modifier = Modifier, onStartEdit: (IntRect) -> Unit, onStopEdit: () -> Unit, onAdjust: (Int) -> Unit
) {
    // Starts at the first value, so the first composition does not count as an increase.
    var previousValue by remember { mutableIntStateOf(value) }
    var isJustIncreased by remember { mutableStateOf(false) }
    var pillBounds by remember { mutableStateOf(IntRect.Zero) }

    // Runs for each new value. From 2 to 3 the flag is set for 200 ms and then 3 is recorded; a
    // drop from 3 to 2 only records 2. If another value arrives within the 200 ms, this run is
    // cancelled: finally still clears the flag, but previousValue keeps the older number, so 2 to
    // 3 and then quickly 4 compares 4 with 2 and still pops.
    LaunchedEffect(value) {
        if (value > previousValue) {
            isJustIncreased = true
            try { delay(200) } finally { isJustIncreased = false }
        }
        previousValue = value
    }

    // The corner goes from 12 to 4 dp and the scale from 1 to 1.1 while the flag is set; the
    // springs bring both back once it clears.
    val pillCorner by animateDpAsState(
        targetValue = if (isJustIncreased) 4.dp else 12.dp,
        animationSpec = spring(
            dampingRatio = 0.6f,
            stiffness = 800f
        ),
        label = "pillCorner"
    )

    val pillScale by animateFloatAsState(
        targetValue = if (isJustIncreased) 1.1f else 1f,
        animationSpec = spring(
            dampingRatio = 0.5f,
            stiffness = 1000f
        ),
        label = "pillScale"
    )

    // Highlighted pills use the team color at 15 percent alpha as the background; the text uses
    // the full color and the label 80 percent.
    val containerColor = if (highlight) {
        color.copy(alpha = 0.15f)
    } else {
        MaterialTheme.colorScheme.surfaceContainerHighest
    }
    
    val pillShape = RoundedCornerShape(pillCorner)

    // onGloballyPositioned refreshes pillBounds in window coordinates after each layout. The tap
    // hands these bounds to onStartEdit, and the toolbar popup is anchored to them.
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier.onGloballyPositioned { coordinates ->
            pillBounds = IntRect(
                offset = coordinates.localToWindow(Offset.Zero).round(),
                size = coordinates.size
            )
        }
    ) {
        // Clipping before clickable keeps the press ripple inside the animated rounded shape. The
        // click is disabled when readOnly, and a tap while editing closes the toolbar instead of
        // reopening it.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .scale(pillScale)
                .clip(pillShape)
                .clickable(enabled = !readOnly) { if (isEditing) onStopEdit() else onStartEdit(pillBounds) },
            shape = pillShape,
            color = containerColor
        ) {
            Column(
                modifier = Modifier
                    .defaultMinSize(minWidth = 56.dp)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = value.toString(), 
                    fontSize = 24.sp, 
                    fontWeight = FontWeight.Bold, 
                    color = if (highlight) color else MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = label, 
                    fontSize = 11.sp, 
                    fontWeight = FontWeight.ExtraBold, 
                    letterSpacing = 0.sp,
                    color = if (highlight) color.copy(alpha = 0.8f) else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
                )
            }
        }

        // The toolbar is composed only while editing, so each opening starts with fresh visibility
        // state and a new 4 s timer.
        if (isEditing) {
            FloatingEditToolbar(
                value = value,
                color = color,
                anchorBounds = pillBounds,
                onDismiss = onStopEdit,
                onAdjust = onAdjust
            )
        }
    }
}

/**
 * A popup with minus, the current value and plus. It animates in, closes itself after 4 s or after
 * one adjustment, and calls onDismiss only once its exit animation has had time to play.
 */
@Composable
private fun FloatingEditToolbar(value: Int, color: Color, anchorBounds: IntRect, onDismiss: () -> Unit, onAdjust: (Int) -> Unit) {
    var visibleState by remember { mutableStateOf(false) }

    // Runs once per opening: show at once, then hide after 4000 ms unless something has already
    // hidden it.
    LaunchedEffect(Unit) {
        visibleState = true
        delay(4000)
        visibleState = false
    }

    // Each time visibility turns false, this waits 250 ms for the exit animations (the 200 ms
    // offset tween plus the springs) and then calls onDismiss so the parent removes the toolbar.
    // The run started for the initial false value is cancelled when the effect above flips the key
    // to true, so opening does not dismiss.
    LaunchedEffect(visibleState) {
        if (!visibleState) {
            delay(250)
            onDismiss()
        }
    }

    // Enter and exit motion: scale from 0.8 to 1, alpha from 0 to 1, and a slide up from 16 dp
    // below. spring(0.7f, 1500f) passes the damping ratio and stiffness by position.
    val scale by animateFloatAsState(
        targetValue = if (visibleState) 1f else 0.8f,
        label = "scale",
        animationSpec = spring(0.7f, 1500f)
    )

    val alpha by animateFloatAsState(
        targetValue = if (visibleState) 1f else 0f,
        label = "alpha",
        animationSpec = spring(0.7f, 1500f)
    )

    val offsetY by animateDpAsState(
        targetValue = if (visibleState) 0.dp else 16.dp,
        label = "offsetY",
        animationSpec = tween(durationMillis = 200)
    )

    // Built on each recomposition from the latest bounds captured by StatPill.
    val popupPositionProvider = AnchorCenterPopupPositionProvider(anchorBounds)

    // A focusable popup receives back presses and outside taps as dismiss requests. These only
    // hide it, so the same delayed onDismiss path runs as for the timer.
    Popup(
        popupPositionProvider = popupPositionProvider,
        onDismissRequest = { visibleState = false },
        properties = PopupProperties(focusable = true)
    ) {
        Surface(
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceContainerHighest,
            shadowElevation = 8.dp,
            modifier = Modifier.graphicsLayer {
                scaleX = scale
                scaleY = scale
                this.alpha = alpha
                translationY = offsetY.toPx()
            }
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // A zero minimum size keeps the icon buttons at exactly 32 dp instead of being
                // padded up to the touch-target minimum.
                CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
                    // Each button applies one step and then starts closing, so one opening allows
                    // one adjustment; further changes need another tap on the pill. The number
                    // shown is the parent's value and changes only after the parent updates it.
                    IconButton(onClick = { onAdjust(-1); visibleState = false }, modifier = Modifier.size(32.dp)) {
                        Icon(Icons.Rounded.Remove, contentDescription = "Decrease", tint = color)
                    }
                    Text(
                        text = "$value",
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        color = color,
                        modifier = Modifier.padding(horizontal = 12.dp)
                    )
                    IconButton(onClick = { onAdjust(1); visibleState = false }, modifier = Modifier.size(32.dp)) {
                        Icon(Icons.Rounded.Add, contentDescription = "Increase", tint = color)
                    }
                }
            }
        }
    }
}

/**
 * Wraps content in a Material 3 TooltipBox with a plain tooltip showing text; the opt-in is needed
 * because that API is marked experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TooltipWrapper(
    text: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Each wrapper remembers its own tooltip state, so the tooltips on one card show and hide
    // independently.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = {
            // Inverse surface colors keep the tooltip readable against the card
            PlainTooltip(
                shape = RoundedCornerShape(8.dp),
                containerColor = MaterialTheme.colorScheme.inverseSurface,
                contentColor = MaterialTheme.colorScheme.inverseOnSurface
            ) {
                Text(text = text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        },
        state = rememberTooltipState(),
        modifier = modifier
    ) {
        content()
    }
}
