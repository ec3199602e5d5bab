/*
 * Carries one availability result on the EventBus; groupName is the tag LineTester keys its groups
 * by, and source lets it drop the finished probe.
 */
package com.melnovio.common.line.available;

/**
 * EventBus 中传递的可用性测试事件，通过 groupName 区分测试分组
 */

public class AvailableEvent {
    public String groupName;
    public AvailableResult result;
    public AbstractAvailable source;

    public AvailableEvent(String groupName, AvailableResult result, AbstractAvailable source) {
        this.groupName = groupName;
        this.result = result;
        this.source = source;
    }
}
