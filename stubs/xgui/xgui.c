/*
 * Stand-in for xgui, the dialog program of com.valralia.api.unix.XDialog
 * ($motive.installpath/bin/xgui), which cannot be had. It shows no window: it reports the dialog
 * and each packet it reads on its standard error, and answers as the dialog would. A destroy
 * packet ends it with the result the packet carries; the end of its input ends it with 0. The
 * person's answer to a message or text input dialog is the variable XGUI_ANSWER: in a message
 * dialog the title of the button pressed, which ends it with that button's number (1 to 3); in a
 * text input dialog the text typed, which it writes on standard output, ending with 1 (its first
 * button). Without an answer, or a button of that title, those dialogs wait for packets too.
 *
 * Command line: xgui -l <title> -m <message> -s <1 status | 2 message | 3 text input>
 *   [-a <time-out seconds>] [-1 <button 1>] [-2 <button 2>] [-3 <button 3>]
 *
 * Packets on standard input: fields of 4 bytes, each an int in this machine's byte order:
 * length, cookie (-1123071), command, 0, then by command popup (0) 0, 0; popdown (1) 0, 0;
 * destroy (2) serial, result; status (3) serial, percent; message (4) serial, size and the size
 * bytes of the text.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* The value of the next field; -1 at the end of the input. */
static int field(void)
{
  int v;

  if (fread(&v, 1, 4, stdin) != 4)
    return -1;
  return v;
}

int main(int argc, char **argv)
{
  const char *title = "", *message = "", *type = "", *answer = getenv("XGUI_ANSWER");
  const char *button[4] = { "", "", "", "" };
  char text[4096];
  int i, cmd, serial, value;

  for (i = 1; i + 1 < argc; i += 2)
  {
    if (argv[i][1] == 'l')
      title = argv[i + 1];
    else if (argv[i][1] == 'm')
      message = argv[i + 1];
    else if (argv[i][1] == 's')
      type = argv[i + 1];
    else if (argv[i][1] >= '1' && argv[i][1] <= '3')
      button[argv[i][1] - '0'] = argv[i + 1];
    else
      fprintf(stderr, "xgui: option %s %s\n", argv[i], argv[i + 1]);
  }
  fprintf(stderr, "xgui: popup type %s title \"%s\" message \"%s\" buttons \"%s\" \"%s\" \"%s\"\n",
    type, title, message, button[1], button[2], button[3]);

  for (i = 1; answer != NULL && type[0] == '2' && i <= 3; i++)
    if (strcmp(button[i], answer) == 0)
    {
      fprintf(stderr, "xgui: button %d \"%s\" pressed\n", i, answer);
      return i;
    }
  if (answer != NULL && type[0] == '3')
  {
    fprintf(stderr, "xgui: text \"%s\" typed\n", answer);
    printf("%s", answer);
    return 1;
  }

  while (field() >= 0 && field() == -1123071 && (cmd = field()) >= 0 && field() >= 0)
  {
    serial = field();
    if (cmd == 0 && field() >= 0)
      fprintf(stderr, "xgui: popup\n");
    else if (cmd == 1 && field() >= 0)
      fprintf(stderr, "xgui: popdown\n");
    else if (cmd == 2 && (value = field()) >= 0)
    {
      fprintf(stderr, "xgui: destroy %d result %d\n", serial, value);
      return value;
    }
    else if (cmd == 3 && (value = field()) >= 0)
      fprintf(stderr, "xgui: status %d %d%%\n", serial, value);
    else if (cmd == 4 && (value = field()) >= 0 && value <= (int)sizeof text
             && fread(text, 1, value, stdin) == (size_t)value)
      fprintf(stderr, "xgui: message %d \"%.*s\"\n", serial, value, text);
    else
      fprintf(stderr, "xgui: packet %d not understood\n", cmd);
  }
  fprintf(stderr, "xgui: end of input\n");
  return 0;
}
