/*
 * Schedules repeating callbacks, keeping one interval observable per duration together with every
 * subscription made to it, so shutdown can cancel them all.
 */
package org.selmeza

import java.util.Date

import rx.lang.scala.{Observable, Subscription}

import scala.collection.concurrent.TrieMap
import scala.collection.mutable.ArrayBuffer
import scala.concurrent.duration.Duration

abstract class EventHandler {
  private val timers = new TrieMap[Duration, (Observable[Long], ArrayBuffer[Subscription])]

  def every(duration: Duration)(callback: Long => Unit) =
    timers get duration map {
      case (timer, subscriptions) =>
        subscriptions += timer subscribe (x => callback(x))
    } getOrElse[Any] {
      // Ticks are mapped to the current epoch milliseconds, so callbacks receive a timestamp, not
      // a count.
      val timer = Observable interval duration map { x => new Date().getTime }
      val subscription = timer subscribe (x => callback(x))
      val buffer = new ArrayBuffer[Subscription]()
      buffer += subscription
      timers += duration -> (timer -> buffer)
    }

  def shutdown(): Unit = {
    for ((_, timersAndSubscriptions) <- timers)
      timersAndSubscriptions._2 foreach (_.unsubscribe())
    // Clearing lets later calls build fresh timers.
    timers.clear()
  }
}
