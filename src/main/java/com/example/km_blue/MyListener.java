/*
 * An EventListener with a single onChange callback that receives a MyEvent.
 */
package com.example.km_blue;

import java.util.EventListener;

public interface MyListener extends EventListener {
     public void onChange(MyEvent event);
}
