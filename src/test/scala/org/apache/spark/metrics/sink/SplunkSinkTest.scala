/*
 * Checks that a local Spark context ships a metrics event to a Node stub of Splunk, and that a
 * sink without a host property is rejected.
 */
package org.apache.spark.metrics.sink

import org.apache.spark.{SparkConf, SparkContext}
import org.junit.Assert.{assertEquals, assertThrows, assertTrue}
import org.junit.Test

class SplunkSinkTest {
  /**
   * The timeout bounds the blocking reads of the stub's output.
   */
  @Test(timeout = 120000)
  def shipsMetricsToSplunk() {
    val splunk = new ProcessBuilder("node", "stubs/splunk.js", "8089", "admin", "changeme").start()
    try {
      val lines = scala.io.Source.fromInputStream(splunk.getInputStream).getLines()
      lines.next()
      new SparkContext(new SparkConf().setMaster("local").setAppName("test")).stop()
      val host = java.net.InetAddress.getLocalHost.getHostName
      val event = lines.next()
      // Expects the index/source/sourcetype query, then the JSON event ending with the hostname
      // attribute, since the reporter writes attributes last.
      assertTrue(event, event.startsWith(s"?index=spark&source=$host&sourcetype=spark_metrics {") &&
        event.contains("\"name\":\"app.") && event.endsWith(s""""hostname":"$host"}"""))
    } finally splunk.destroy()
  }

  @Test
  def rejectsMissingHost() {
    assertEquals("Splunk sink requires 'host' property.",
      assertThrows(classOf[Exception], () => new SplunkSink(new java.util.Properties, null, null)).getMessage)
  }
}
