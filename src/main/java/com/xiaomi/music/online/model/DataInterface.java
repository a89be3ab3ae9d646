package com.xiaomi.music.online.model;

import java.io.Serializable;

/**
 * The online data models.
 */
public interface DataInterface extends Serializable {
}
