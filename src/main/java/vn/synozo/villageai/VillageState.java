package vn.synozo.villageai;

/**
 * Village's state machine: SAFE by day, NIGHT after dusk, ALERT while a hostile player is near and
 * DEFENDING once the alert has lasted long enough to spawn golems.
 */
public enum VillageState { SAFE, NIGHT, ALERT, DEFENDING }
