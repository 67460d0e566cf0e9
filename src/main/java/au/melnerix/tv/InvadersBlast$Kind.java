package au.melnerix.tv;

/** What an Invaders blast marks: a shot-down invader, the saucer (shown with its points), or the hit cannon. */
public enum InvadersBlast$Kind {
    ENEMY,
    UFO,
    PLAYER
}
