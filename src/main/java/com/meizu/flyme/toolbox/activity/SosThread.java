/*
 * Background loop that blinks the letters S and O through TorchActivity for as long as its mode
 * stays 2.
 */
package com.meizu.flyme.toolbox.activity;

/**
 * 实现SOS闪烁效果的线程.
 */
class SosThread extends Thread {
    final TorchActivity activity;

    SosThread(TorchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // 2: SOS模式, 1: 手电筒模式
        if (this.activity.mMode == 2) {
            while (this.activity.mMode == 2) {
                this.activity.showS();
                this.activity.showO();
            }
            // On exit the mode becomes torch (1), and code 12 lets the handler decide whether to
            // relight.
            this.activity.mMode = 1;
            // 12: SOS已关闭
            this.activity.mTorchHandle.sendEmptyMessage(12);
        }
    }
}
