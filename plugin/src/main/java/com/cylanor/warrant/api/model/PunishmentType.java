package com.cylanor.warrant.api.model;

/** A punishment category. */
public enum PunishmentType { WARN, KICK, MUTE, BAN }
