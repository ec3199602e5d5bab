/*
 * Base for one-shot line probes: a subclass runs its check after start and reports once through
 * reportAvailable or reportUdping, which write the result onto the shared LineInfo and store it in
 * RegionManager. Only reportAvailable also posts an AvailableEvent on the default EventBus, tagged
 * with the group that started the probe.
 */
package com.melnovio.common.line.available;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.line.RegionManager;
import com.melnovio.common.line.entity.LineInfo;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 检查线路可用性的抽象类
 * 使用观察者模式，上层只用调用 start，stop，监听 事件就行了
 */

public abstract class AbstractAvailable {

    protected LineInfo line;
    /**
     * 标识这是哪次启动的测试
     */
    protected String tag;
    /**
     * Allows a single report per instance: the first compareAndSet wins, so a late error after a
     * success, or a second call from another thread, is dropped. Both report methods share this
     * flag.
     */
    private AtomicBoolean reported = new AtomicBoolean(false);

    protected AbstractAvailable(LineInfo line, String tag) {
        this.line = line;
        this.tag = tag;
    }

    public abstract void start();

    public abstract void stop();

    protected void reportAvailable(boolean available) {
        if(reported.compareAndSet(false, true)) {
            line.available =  available? 1 : 0;
            AvailableResult result = new AvailableResult(available, line);
            // 保存结果
            RegionManager.getInstance().setAvailable(line.id, line.available);
            LogUtils.d(result.toString());
            EventBus.getDefault().post(new AvailableEvent(tag, result, this));
        }
    }

    /**
     * 设置 udpping 的结果
     */
    protected void reportUdping(UdpingResult result) {
        if(reported.compareAndSet(false, true)) {
            line.setUdpingResult(result);

            RegionManager.getInstance().setUdpingResult(line.id, result);

            LogUtils.d(result.toString());
        }
    }
}
