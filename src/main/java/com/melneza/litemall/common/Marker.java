package com.melneza.litemall.common;

/**
 * 标记接口
 */
public interface Marker {
}
