/*
 * Declares a single open hook with no arguments or result.
 */
package cn.m4399.operate.spi;

public interface IGameStore {
    void open();
}
