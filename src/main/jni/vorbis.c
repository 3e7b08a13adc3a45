/*
 * JNI side of com.selvodex.atrl.Vorbis: Ogg Vorbis encoding and decoding with libvorbis,
 * libvorbisenc and libogg. One encoder and one decoder at a time. VorbisInitVbr and
 * EncodeBuffer, which nothing calls, are left out.
 */
#include <jni.h>
#include <stdlib.h>
#include <vorbis/vorbisenc.h>

#define FN(name) JNICALL Java_com_selvodex_atrl_Vorbis_##name

/* ENCODER */
static vorbis_info vi;
static vorbis_comment vc;
static vorbis_dsp_state vd;
static vorbis_block vb;
static ogg_stream_state os;

/* DECODER */
static ogg_sync_state oy;
static ogg_stream_state dos;
static vorbis_info dvi;
static vorbis_comment dvc;
static vorbis_dsp_state dvd;
static vorbis_block dvb;
static int dstream;   /* dos is initialized */
static int dheaders;  /* headers read, 3 when decoding */

/* Sets up the encoder at a fixed bitrate; the header packets go out with the first pages. */
jint FN(VorbisInit)(JNIEnv *env, jclass cls, jint samplerate, jint ch, jint bitrate)
{
   ogg_packet h, hc, hcode;
   int ret;
   vorbis_info_init(&vi);
   ret = vorbis_encode_init(&vi, ch, samplerate, bitrate, bitrate, bitrate);
   if (ret != 0) {
      vorbis_info_clear(&vi);
      return ret;
   }
   vorbis_comment_init(&vc);
   vorbis_analysis_init(&vd, &vi);
   vorbis_block_init(&vd, &vb);
   ogg_stream_init(&os, rand());
   vorbis_analysis_headerout(&vd, &vc, &h, &hc, &hcode);
   ogg_stream_packetin(&os, &h);
   ogg_stream_packetin(&os, &hc);
   ogg_stream_packetin(&os, &hcode);
   return 0;
}

/* Appends a page to outbuf at *count; 0, or -1 when it doesn't fit. */
static int CopyPage(JNIEnv *env, jbyteArray outbuf, jint outlen, jint *count, ogg_page *og)
{
   if (*count + og->header_len + og->body_len > outlen) {
      return -1;
   }
   (*env)->SetByteArrayRegion(env, outbuf, *count, og->header_len, (jbyte *) og->header);
   (*env)->SetByteArrayRegion(env, outbuf, *count + og->header_len, og->body_len, (jbyte *) og->body);
   *count += og->header_len + og->body_len;
   return 0;
}

/* Encodes the blocks that the samples written so far complete and copies the finished pages,
 * the header pages first, to outbuf: their byte count, or -1 when they don't fit. */
static jint EncodePages(JNIEnv *env, jbyteArray outbuf, jint outlen)
{
   ogg_packet op;
   ogg_page og;
   jint count = 0;
   int ret = 0;

   if (outlen > (*env)->GetArrayLength(env, outbuf)) {
      outlen = (*env)->GetArrayLength(env, outbuf);
   }
   /* the header pages stand alone, ahead of the audio */
   while (os.packetno <= 3 && ogg_stream_flush(&os, &og)) {
      ret |= CopyPage(env, outbuf, outlen, &count, &og);
   }
   while (vorbis_analysis_blockout(&vd, &vb) == 1) {
      vorbis_analysis(&vb, NULL);
      vorbis_bitrate_addblock(&vb);
      while (vorbis_bitrate_flushpacket(&vd, &op)) {
         ogg_stream_packetin(&os, &op);
         while (ogg_stream_pageout(&os, &og)) {
            ret |= CopyPage(env, outbuf, outlen, &count, &og);
         }
      }
   }
   return ret ? -1 : count;
}

jint FN(EncodeBufferMono)(JNIEnv *env, jclass cls, jshortArray buffer, jint nSamples, jbyteArray outbuf, jint nOutBufferLen)
{
   if (nSamples > 0) {
      float **buf = vorbis_analysis_buffer(&vd, nSamples);
      jshort *m = (*env)->GetShortArrayElements(env, buffer, NULL);
      for (int i = 0; i < nSamples; i++) {
         for (int c = 0; c < vi.channels; c++) {
            buf[c][i] = m[i] / 32768.f;
         }
      }
      (*env)->ReleaseShortArrayElements(env, buffer, m, JNI_ABORT);
      vorbis_analysis_wrote(&vd, nSamples);
   }
   return EncodePages(env, outbuf, nOutBufferLen);
}

jint FN(EncodeFlush)(JNIEnv *env, jclass cls, jbyteArray outbuf, jint nOutBufferLen)
{
   vorbis_analysis_wrote(&vd, 0);
   return EncodePages(env, outbuf, nOutBufferLen);
}

void FN(VorbisClose)(JNIEnv *env, jclass cls)
{
   ogg_stream_clear(&os);
   vorbis_block_clear(&vb);
   vorbis_dsp_clear(&vd);
   vorbis_comment_clear(&vc);
   vorbis_info_clear(&vi);
}

void FN(DecodeInit)(JNIEnv *env, jclass cls)
{
   ogg_sync_init(&oy);
   vorbis_info_init(&dvi);
   vorbis_comment_init(&dvc);
   dstream = 0;
   dheaders = 0;
}

/* Feeds datasize bytes and decodes what they complete: the samples per channel put in pcm_l
 * and pcm_r (what doesn't fit waits for the next call), or -1 on a broken stream.
 * parameter[0] is 1 once the headers are read, [1] the channels, [2] the sample rate. */
jint FN(DecodeBuffer)(JNIEnv *env, jclass cls, jbyteArray databuf, jint datasize, jintArray parameter, jshortArray pcm_l, jshortArray pcm_r)
{
   ogg_page og;
   ogg_packet op;
   float **pcm;
   jint got = 0;
   jint cap = (*env)->GetArrayLength(env, pcm_l);
   jshort *l, *r;

   if (cap > (*env)->GetArrayLength(env, pcm_r)) {
      cap = (*env)->GetArrayLength(env, pcm_r);
   }
   if (datasize > 0) {
      char *buf = ogg_sync_buffer(&oy, datasize);
      (*env)->GetByteArrayRegion(env, databuf, 0, datasize, (jbyte *) buf);
      ogg_sync_wrote(&oy, datasize);
   }
   l = (*env)->GetShortArrayElements(env, pcm_l, NULL);
   r = (*env)->GetShortArrayElements(env, pcm_r, NULL);
   for (;;) {
      int n, ret;
      if (dheaders == 3 && (n = vorbis_synthesis_pcmout(&dvd, &pcm)) > 0) {
         /* samples of the blocks decoded so far, as many as fit */
         float *right = pcm[dvi.channels > 1 ? 1 : 0];
         if (n > cap - got) {
            n = cap - got;
         }
         for (int i = 0; i < n; i++, got++) {
            float vl = pcm[0][i] * 32767.f, vr = right[i] * 32767.f;
            l[got] = vl > 32767.f ? 32767 : vl < -32768.f ? -32768 : (jshort) vl;
            r[got] = vr > 32767.f ? 32767 : vr < -32768.f ? -32768 : (jshort) vr;
         }
         vorbis_synthesis_read(&dvd, n);
         if (got == cap) {
            break;
         }
         continue;
      }
      if (dstream && (ret = ogg_stream_packetout(&dos, &op)) != 0) {
         if (ret < 0) {
            continue; /* a gap in the stream, as after a seek */
         }
         if (dheaders < 3) {
            if (vorbis_synthesis_headerin(&dvi, &dvc, &op) != 0) {
               got = -1;
               break;
            }
            if (++dheaders == 3) {
               vorbis_synthesis_init(&dvd, &dvi);
               vorbis_block_init(&dvd, &dvb);
            }
         } else if (vorbis_synthesis(&dvb, &op) == 0) {
            vorbis_synthesis_blockin(&dvd, &dvb);
         }
         continue;
      }
      ret = ogg_sync_pageout(&oy, &og);
      if (ret == 0) {
         break;
      }
      if (ret < 0) {
         continue; /* bytes skipped to the next page */
      }
      if (!dstream) {
         ogg_stream_init(&dos, ogg_page_serialno(&og));
         dstream = 1;
      }
      ogg_stream_pagein(&dos, &og);
   }
   (*env)->ReleaseShortArrayElements(env, pcm_l, l, 0);
   (*env)->ReleaseShortArrayElements(env, pcm_r, r, 0);
   {
      jint param[3] = { dheaders == 3, dvi.channels, (jint) dvi.rate };
      (*env)->SetIntArrayRegion(env, parameter, 0, 3, param);
   }
   return got;
}

void FN(DecodeExit)(JNIEnv *env, jclass cls)
{
   if (dheaders == 3) {
      vorbis_block_clear(&dvb);
      vorbis_dsp_clear(&dvd);
   }
   if (dstream) {
      ogg_stream_clear(&dos);
   }
   vorbis_comment_clear(&dvc);
   vorbis_info_clear(&dvi);
   ogg_sync_clear(&oy);
   dstream = 0;
   dheaders = 0;
}
