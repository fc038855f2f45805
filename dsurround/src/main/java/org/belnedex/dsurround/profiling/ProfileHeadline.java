/*
 * Carries a frame rate, an effect name, and its GPU and CPU shares.
 */
package org.belnedex.dsurround.profiling;

record ProfileHeadline(int fps, String effect, double gpuShare, double cpuShare) {
}
