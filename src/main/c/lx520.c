/*
 * liblx520: VideoPlay's native H.264 decoder over FFmpeg (libavcodec, libswscale, libavutil).
 * Decode takes one Annex-B access unit and writes the picture as RGB_565 little-endian,
 * rows of width * 2 bytes, as Bitmap.copyPixelsFromBuffer reads it.
 */
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libavutil/mem.h>
#include <libswscale/swscale.h>

static AVCodecContext *codec_ctx;
static AVFrame *frame;
static AVPacket *packet;
static struct SwsContext *sws_ctx;
static int pixel_width, pixel_height;

static void free_decoder(void)
{
	avcodec_free_context(&codec_ctx);
	av_frame_free(&frame);
	av_packet_free(&packet);
	sws_freeContext(sws_ctx);
	sws_ctx = NULL;
}

JNIEXPORT jint JNICALL Java_com_example_lx520sdk_VideoPlay_H264Init(JNIEnv *env, jobject obj, jint decodetype, jint bWaitIFrame)
{
	const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
	free_decoder();
	if (codec == NULL || (codec_ctx = avcodec_alloc_context3(codec)) == NULL)
		return -1;
	codec_ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
	frame = av_frame_alloc();
	packet = av_packet_alloc();
	if (frame == NULL || packet == NULL || avcodec_open2(codec_ctx, codec, NULL) < 0) {
		free_decoder();
		return -1;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_example_lx520sdk_VideoPlay_Decode(JNIEnv *env, jobject obj, jbyteArray in, jint insize, jbyteArray out)
{
	int got = 0;
	if (codec_ctx == NULL || insize <= 0 || insize > (*env)->GetArrayLength(env, in))
		return -1;
	if (av_new_packet(packet, insize) < 0)
		return -1;
	(*env)->GetByteArrayRegion(env, in, 0, insize, (jbyte *)packet->data);
	int ret = avcodec_send_packet(codec_ctx, packet);
	av_packet_unref(packet);
	if (ret < 0)
		return ret;
	while (avcodec_receive_frame(codec_ctx, frame) == 0) {
		int w = frame->width, h = frame->height;
		if ((jlong)w * h * 2 > (*env)->GetArrayLength(env, out))
			continue;
		sws_ctx = sws_getCachedContext(sws_ctx, w, h, frame->format, w, h, AV_PIX_FMT_RGB565LE,
				SWS_BILINEAR, NULL, NULL, NULL);
		if (sws_ctx == NULL)
			return -1;
		uint8_t *pixels = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
		uint8_t *dst[4] = { pixels };
		int dst_stride[4] = { w * 2 };
		sws_scale(sws_ctx, (const uint8_t *const *)frame->data, frame->linesize, 0, h, dst, dst_stride);
		(*env)->ReleasePrimitiveArrayCritical(env, out, pixels, 0);
		pixel_width = w;
		pixel_height = h;
		got = 1;
	}
	return got;
}

JNIEXPORT void JNICALL Java_com_example_lx520sdk_VideoPlay_Release(JNIEnv *env, jobject obj)
{
	free_decoder();
}

JNIEXPORT jint JNICALL Java_com_example_lx520sdk_VideoPlay_GetPixelWidth(JNIEnv *env, jobject obj)
{
	return pixel_width;
}

JNIEXPORT jint JNICALL Java_com_example_lx520sdk_VideoPlay_GetPixelHeight(JNIEnv *env, jobject obj)
{
	return pixel_height;
}
