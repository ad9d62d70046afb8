# fight script of stage 1 (boss stage): the bandits' chief
142 0 0x10000002
9
